/*
 * Shows the user's contacts and lets them add, edit, delete, accept or decline contacts and open
 * conversations. Each list refresh goes through displayContacts, which reloads the contacts field
 * from Contact queries, builds a new ContactListAdapter wired to this activity's dialog methods,
 * and posts the resulting contact count to addContactHandler. That handler runs on the main thread
 * and decides which of the add-username feed, the list and the empty-contacts image is visible,
 * and it tracks whether the search box holds text. Adding a contact runs searchAddContact in the
 * background, which looks up the username, adds it to the roster, saves it locally and reports
 * each outcome as a handler message. Broadcasts received after onResume registers the receiver
 * trigger list refreshes, status-bar text and a blink on the conversations button.
 */
package com.peltania.app.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.adapters.ContactListAdapter;
import com.peltania.app.model.Contact;
import com.peltania.app.model.enums.ContactStatus;
import com.peltania.utils.OnSwipeTouchListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactList extends PeltaNiaBaseActivity {

    private static final String LOG = "ContactList";

    /**
     * Id of the notification that onResume cancels, so the notification disappears once the
     * contact list is on screen.
     */
    public static final int NOTIFICATION_ID = 121212;
    
    /**
     * These are the `what` codes handled by addContactHandler. The last one handled is saved in
     * onSaveInstanceState and sent again in onRestoreInstanceState, so every code must make sense
     * when it is handled a second time.
     */
    private static final int CONTACT_ADD_SUCCESS = 3001;
    private static final int CONTACT_ADD_FAILED = 3002;
    private static final int CONTACT_ADD_DUPLICATE = 3003;
    private static final int CONTACT_LOADING_USERNAME = 3004;
    private static final int CONTACT_ADD_MYSELF = 3005;
    private static final int CONTACT_VIEW_LIST = 3006;
    private static final int CONTACT_WRITING_USERNAME = 3007;
    private static final int CONTACT_EMPTY_USERNAME = 3008;
    private static final int CONTACT_VIEW_LIST_BASE_ON_CONTACTS = 3009;
    
    /**
     * Bundle key for the number of contacts shown. It goes with CONTACT_VIEW_LIST_BASE_ON_CONTACTS
     * so the handler can choose between the list and the empty image without reading the list
     * itself.
     */
    private static final String BUN_KEY_CONTACT_LIST_LENGTH = "BUN_KEY_CONTACT_LIST_LENGTH";
    
    /**
     * The Handler is built while the activity is constructed on the main thread, so its messages
     * are handled there. That lets the background search change views by sending messages through
     * it.
     */
    private final addContactHandler mHandler = new addContactHandler(this);

    private Button btnInvite;
    private Button btnEditContacts;
    private Button btnCheckContactRequests;
    private Button btnAddContact;
    private Button btnClearAddContact;

    private EditText etSearchContact;

    private ListView contactListView;
    private ProgressBar pgbAddUsernameFeed;
    private TextView tvAddUsernameFeed;
    private View lytAddUsernameFeed;

    private ContactListAdapter contactListAdapter;
    private DataUpdateReceiver dataUpdateReceiver;

    private ArrayList<Contact> contacts;

    /**
     * Holds the contact chosen for deletion so the dialog's Yes callback can read it later. It is
     * separate from the static Peltania.currentContact set in startConversation.
     */
    private Contact currentContact;

    private ImageView noContact;
    private ImageView lockImage;

    private Intent twitterIntent;
    private Intent facebookIntent;

    /**
     * Index from 0 to 7 of the lock colour the next tap shows. lockImageOnClick advances it and
     * wraps it back to 0.
     */
    private int imageTag = 0;

    /**
     * An AsyncTask can execute only once, so sendContactRequest replaces this with a fresh task on
     * every add. The initial instance is only ever cancelled.
     */
    searchAddContact taskSearchAddContact = new searchAddContact();

    private ContactListAdapter.OnContactClickEventListener onContactClickEventListener =
        new ContactListAdapter.OnContactClickEventListener() {

        @Override
        public void onContactClickEvent(Contact c) {
            ContactList.this.startConversation(c);
        }
    };

    private ContactListAdapter.OnDeclineEventListener onDeclineEventListener =
        new ContactListAdapter.OnDeclineEventListener() {

        @Override
        public void onDeclineEvent(Contact c) {
            ContactList.this.declineRequest(c);
        }
    };

    private ContactListAdapter.OnAcceptEventListener onAcceptEventListener =
            new ContactListAdapter.OnAcceptEventListener() {

        @Override
        public void onAcceptEvent(Contact c) {
            ContactList.this.acceptRequest(c);
        }
    };

    private ContactListAdapter.OnDeleteEventListener onDeleteEventListener =
            new ContactListAdapter.OnDeleteEventListener() {

        @Override
        public void onDeleteEvent(Contact c) {
            ContactList.this.deleteContact(c);
        }
    };

    private ContactListAdapter.OnEditEventListener onEditEventListener =
            new ContactListAdapter.OnEditEventListener() {

        @Override
        public void onEditEvent(Contact c) {
            ContactList.this.editContact(c);
        }
    };

    private View.OnClickListener btnCheckContactRequestsOnClick =
            new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the list in confirm mode. If no requests are pending, displayContacts falls
            // back to the full list and hides this button.
            ContactList.this.displayContacts(false, true);
        }
    };

    private View.OnClickListener btnInviteOnClick =
            new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            String username = Peltania.getInstance().getUsername();

            // The shared text embeds the user's own username so the recipient knows what to type
            // into the add box.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Add me on Peltania.\nDisappearing messages.\nMy Username is " + username
                            + ".\niOS: http://short.example/ios-app\nAndroid: http://short.example/android-app");

            ContactList.this.startActivity(Intent.createChooser(sharingIntent, "Share using"));
        }
    };

    private View.OnClickListener btnClearAddContactInput =
            new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Setting empty text fires usernameWatcher right away, which queues
            // CONTACT_EMPTY_USERNAME before the count message below. The handler therefore hides
            // the add buttons and the feed first, and then picks between the list and the empty
            // image from the count.
            ContactList.this.etSearchContact.setText("");
            
            Bundle bun = new Bundle();
            bun.putInt(BUN_KEY_CONTACT_LIST_LENGTH, ContactList.this.contacts.size());
            ContactList.this.sendMessageToAddContactHandler(CONTACT_VIEW_LIST_BASE_ON_CONTACTS, bun);

        }
    };
    
    /**
     * Every edit posts one of two messages: CONTACT_WRITING_USERNAME when the box has text, or
     * CONTACT_EMPTY_USERNAME when it is empty. The handler uses these to show or hide the add and
     * clear buttons and to keep isWritting in step with the box.
     */
    private final TextWatcher usernameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() != 0) {
                ContactList.this.mHandler.sendEmptyMessage(CONTACT_WRITING_USERNAME);
            } else {
                ContactList.this.mHandler.sendEmptyMessage(CONTACT_EMPTY_USERNAME);
            }
        }
    };
    
    private View.OnClickListener btnEditContactsOnClick =
            new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The adapter's current edit mode decides the toggle, and the button label is set to
            // match the new mode.
            if (contactListAdapter.getEditMode()) {
                ContactList.this.displayContacts(false, false);
                btnEditContacts.setText("Edit");
            } else {
                ContactList.this.displayContacts(true, false);
                btnEditContacts.setText("Done");
            }
        }
    };

    private View.OnClickListener btnAddContactOnClick =
            new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ContactList.this.sendContactRequest();

        }
    };

    /**
     * Each tap shows the next of eight lock colours. For example, from imageTag 7 a tap shows
     * white and resets imageTag to 0, so the next tap shows blue again.
     */
    private ImageView.OnClickListener lockImageOnClick =
            new ImageView.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (imageTag) {
            case 0:
                lockImage.setImageResource(R.drawable.pt_lock_blue);
                imageTag++;
                break;

            case 1:
                lockImage.setImageResource(R.drawable.pt_lock_green);
                imageTag++;
                break;

            case 2:
                lockImage.setImageResource(R.drawable.pt_lock_magenta);
                imageTag++;
                break;

            case 3:
                lockImage.setImageResource(R.drawable.pt_lock_yellow);
                imageTag++;
                break;

            case 4:
                lockImage.setImageResource(R.drawable.pt_lock_pink);
                imageTag++;
                break;

            case 5:
                lockImage.setImageResource(R.drawable.pt_lock_dull_gn);
                imageTag++;
                break;

            case 6:
                lockImage.setImageResource(R.drawable.pt_lock_turquoise);
                imageTag++;
                break;

            case 7:
                lockImage.setImageResource(R.drawable.pt_lock_white);
                imageTag = 0;
                break;
            }
        }

    };

    private void startConversation(Contact c) {

        // Stored statically on Peltania before any dialog, so it is already set when the
        // conversation activity starts, whichever branch runs.
        Peltania.currentContact = c;

        Log.d(LOG, "startCoversation()");

        // With the confirm_texting preference on, the conversation opens only after Yes, and that
        // path also marks the contact as in conversation and saves it. With the preference off,
        // the conversations activity starts at once.
        if (Peltania.getInstance().getBoolPref("confirm_texting")) {
            // builder and dialog are inherited fields that are reused by every dialog in this
            // class.
            builder = new AlertDialog.Builder(this);
            builder.setMessage("Start Conversation with " + c.getDisplayName()).setTitle("Chat");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    c.setInConversation(true);
                    c.update();
                    ContactList.this.startConvosActivity(c);
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Do Nothing
                }
            });

            dialog = builder.create();
            dialog.show();
        } else {
            this.startConvosActivity(c);
        }


    }

    private void deleteContact(Contact c) {
        // Saved in the field so the Yes callback below deletes the contact that was tapped.
        this.currentContact = c;

        Log.d(LOG, "deleteContact()");

        builder = new AlertDialog.Builder(this);
        builder.setMessage("Delete Contact?").setTitle("Alert");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                currentContact.delete();
                // Rebuilds the list in edit mode, so the user stays in editing after a delete.
                ContactList.this.displayContacts(true, false);

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    private void declineRequest(Contact c) {
        Log.d(LOG, "declineRequest()");
        builder = new AlertDialog.Builder(this);
        builder.setMessage("Decline request from " + c.getDisplayName() + " ?").setTitle("New Contact");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The declined status is saved locally before the roster call. A SmackException or
                // IOException from the service is only printed, so the local status stays declined
                // whatever the service does.
                c.setStatus(ContactStatus.PT_DECLINED_BUDDY_REQUEST);
                c.update();

                String[] groups = {"Public"};

                try {
                    // Passes the contact's JID, the single group "Public" and false as the last
                    // argument.
                    Peltania.getInstance().getService().acceptInvite(c.getJID(), groups, false);
                } catch (SmackException | IOException e) {
                    e.printStackTrace();
                }

            // Update UI (Display Contacts)
                ContactList.this.displayContacts(false, true);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do Nothing
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Changes nothing on the contact here; it only redraws the confirm-mode list. If no requests
     * remain, that falls back to the normal list.
     */
    private void acceptRequest(Contact c) {
        Log.d(LOG, "acceptRequest()");

        this.displayContacts(false, true);

    }

    private void editContact(Contact c) {


        Log.d(LOG, "editContact()");

        builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Contact");
        builder.setMessage("");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        // The dialog's input starts with the current display name. Ok saves whatever text is in
        // the box, and the list is redrawn in edit mode.
        input.setText(c.getDisplayName());
        builder.setView(input);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            String value = input.getText().toString();
            c.setDisplayName(value);
            c.update();
            ContactList.this.displayContacts(true, false);
          }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          // Canceled.
          }
        });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(LOG, "onCreate()");

        // keep the screen content out of screenshots and recent apps
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.contact_list);

        TextView textStatusBar = (TextView) findViewById(R.id.textStatusBar);
        // Shows the last status kept on Peltania until a later UpdateStatusBar broadcast replaces
        // it.
        textStatusBar.setText(Peltania.lastStatus);

        // Created here because displayContacts and onRestoreInstanceState read contacts.size()
        // before any query has filled the list.
        contacts = new ArrayList<Contact>();

        // animation
        if (blinkanimation == null) {
            blinkanimation = new AlphaAnimation(1, 0.5f); // Change alpha from
                                                          // fully visible to
                                                          // half transparent
            blinkanimation.setDuration(500); // duration - half a second
            blinkanimation.setInterpolator(new LinearInterpolator()); // do
                                                                      // not
                                                                      // alter
                                                                      // animation
                                                                      // rate
            blinkanimation.setRepeatCount(Peltania.BLINK_REPEAT_AMOUNT);
            blinkanimation.setRepeatMode(Animation.REVERSE); // Reverse animation
                                                             // at the end so the
                                                             // button will
                                                             // fade back in
        }

        facebookIntent = this.findFacebookClient();
        twitterIntent = this.findTwitterClient();

        ListView lv = (ListView) findViewById(R.id.contact_list_view);
        // Horizontal swipes on the list work like taps on the bottom buttons: a right swipe clicks
        // Options and a left swipe clicks Convos. Vertical swipes do nothing.
        lv.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeTop() {

            }

            @Override
            public void onSwipeRight() {

                ImageButton btnOptions = (ImageButton) findViewById(R.id.btnOptions);
                btnOptions.performClick();
            }

            @Override
            public void onSwipeLeft() {

                ImageButton btnConvos = (ImageButton) findViewById(R.id.btnConvos);
                btnConvos.performClick();

            }

            @Override
            public void onSwipeBottom() {

            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result means a touch event is consumed only when the
                // gesture detector handled it. Otherwise the list still receives it and can scroll
                // and take clicks.
                return gestureDetector.onTouchEvent(event);
            }

        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG, "onNewIntent()");

        // We need to send the intent that started the activity back to getIntent()
        // overwrite the existing intent
        this.setIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set in onResume and cleared here, so other code can reach this activity through
        // Peltania only while it is in the foreground.
        Peltania.contactList = null;
    }

    /**
     * Restarts this screen with its current intent and asks for no transition animation, so the
     * reload is not visible as a screen change.
     */
    public void refresh() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);

    }

    @Override
    public void onResume() {
    	super.onResume();

        Log.d(LOG, "onResume()");
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears this screen's notification because the user is now looking at the contacts.
        notificationManager.cancel(ContactList.NOTIFICATION_ID);

        Peltania.contactList = this;
        
        // Buttons and controls are looked up again on every resume, before displayContacts, which
        // needs contactListView, noContact and btnCheckContactRequests.
        this.bindButtons("ContactList");

        this.bindControls();

        this.displayContacts(false, false);
        
        Intent i = this.getIntent();
        
        // The extra is removed right after it is read, so the sharing prompts, the instruction
        // message and the service restart run once for each intent that carries it.
        if (i.hasExtra("FIRSTTIMERUN")) {
            i.removeExtra("FIRSTTIMERUN");

            // Each share prompt opens only when a matching installed app was found in onCreate; a
            // null intent skips that prompt.
            if(this.facebookIntent != null) {
                this.facebookIntent.putExtra(Intent.EXTRA_TEXT, "http://short.example/android-app");
                this.startActivity(Intent.createChooser(this.facebookIntent, "Share"));
            }

            if(this.twitterIntent != null) {
                this.twitterIntent.setType("text/plain");

                String username = Peltania.getInstance().getUsername();

                this.twitterIntent.putExtra(Intent.EXTRA_TEXT, "Add me on Peltania.\nDisappearing messages.\nMy Username is " + username
                                + ".\niOS: http://short.example/ios-app\nAndroid: http://short.example/android-app");
                this.startActivity(Intent.createChooser(this.twitterIntent, "Share"));
            }
            
            this.showMessage("Add a Contact", this.getResources().getString(
                    R.string.add_contact_instruction));

            // Unbind, shut down, then bind again, in that order, so the service is started fresh
            // after the first-run setup.
            Peltania.getInstance().doUnbindService();
            Peltania.getInstance().getService().shutdown();
            Peltania.getInstance().doBindService();

        }

        // The receiver object is created once and reused. A new IntentFilter for the three actions
        // is registered on every resume.
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ContactUpdates");
        intentFilter.addAction("UpdateStatusBar");
        intentFilter.addAction("NewChatMessage");     
        registerReceiver(dataUpdateReceiver, intentFilter);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the handler's feed, typing and last-message state so onRestoreInstanceState can
        // send them back through the handler after recreation.
        outState.putSerializable(addContactHandler.CONTACT_HANDLER_BN_KEY_IS_SHOW_FEED, this.mHandler.isShowingFeed);
        outState.putSerializable(addContactHandler.CONTACT_HANDLER_BN_KEY_IS_WRITTING, this.mHandler.isWritting);
        outState.putSerializable(addContactHandler.CONTACT_HANDLER_BN_KEY_LAST_HANDLE_MESSAGE, this.mHandler.lastHandleMessage);
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);

       // A null or empty bundle means nothing was saved, so the handler keeps its defaults.
       if(savedInstanceState != null && savedInstanceState.size() > 0) {
           
           Bundle bun = new Bundle();
           bun.putInt(BUN_KEY_CONTACT_LIST_LENGTH, this.contacts.size());
           // Sends the last handled message again, with the current contact count, so the feed or
           // list state from before recreation is shown again. The views are only touched when the
           // message is handled, later on the main thread.
           this.sendMessageToAddContactHandler(savedInstanceState.getInt(addContactHandler.CONTACT_HANDLER_BN_KEY_LAST_HANDLE_MESSAGE), bun);

           boolean isShowFeed = savedInstanceState
                   .getBoolean(addContactHandler.CONTACT_HANDLER_BN_KEY_IS_SHOW_FEED);

           boolean isWritting = savedInstanceState
                   .getBoolean(addContactHandler.CONTACT_HANDLER_BN_KEY_IS_WRITTING);
           
           int last = 0;

           // The last-message value is reset to 0 here. updateStateComponents then queues
           // CONTACT_VIEW_LIST and either CONTACT_WRITING_USERNAME or CONTACT_EMPTY_USERNAME,
           // after the replayed message.
           this.mHandler.setState(isShowFeed, isWritting,last);
           this.mHandler.updateStateComponents();
       }
    }

    public void bindControls() {

        Log.d(LOG, "bindControls()");
        
        this.btnInvite = (Button) findViewById(R.id.btnInvite);

        this.btnEditContacts = (Button) findViewById(R.id.btnEditContacts);
        this.btnCheckContactRequests = (Button) findViewById(R.id.btnCheckContactRequests);
        this.btnAddContact = (Button) findViewById(R.id.bt_add_contact);
        this.btnClearAddContact = (Button) findViewById(R.id.bt_clear_add_contact);

        this.etSearchContact = (EditText) findViewById(R.id.et_search_contact);

        this.pgbAddUsernameFeed = (ProgressBar) findViewById(R.id.pgb_add_username_feed);
        this.tvAddUsernameFeed = (TextView) findViewById(R.id.tv_add_username_feed);
        this.lytAddUsernameFeed = findViewById(R.id.lyt_add_username_feed);

        this.contactListView = (ListView) findViewById(R.id.contact_list_view);

        this.noContact = (ImageView) findViewById(R.id.imageView3);
        this.lockImage = (ImageView) findViewById(R.id.imageView2);

        this.etSearchContact.addTextChangedListener(this.usernameWatcher);
        
        // usernameFilter is an inherited InputFilter. setFilters replaces any filters already on
        // the box.
        this.etSearchContact.setFilters(
            new InputFilter[] {
                this.usernameFilter
            });

        this.btnInvite.setOnClickListener(this.btnInviteOnClick);
        this.btnClearAddContact.setOnClickListener(this.btnClearAddContactInput);
        this.btnEditContacts.setOnClickListener(this.btnEditContactsOnClick);
        this.btnCheckContactRequests.setOnClickListener(this.btnCheckContactRequestsOnClick);
        this.btnAddContact.setOnClickListener(this.btnAddContactOnClick);
        this.lockImage.setOnClickListener(this.lockImageOnClick);

        this.btnInvite.setTypeface(((Peltania) this.getApplication()).getAppFont());

    }

    /**
     * Keeps the current edit mode and leaves confirm mode. It does nothing until displayContacts
     * has built the first adapter.
     */
    public void updateContacts() {
        if (contactListAdapter != null) {
            this.displayContacts(contactListAdapter.getEditMode(), false);
        }
    }

    public void displayContacts(boolean editMode, boolean confirmMode) {

        Log.d(LOG, "displayContacts() " + contacts.size());

        this.contacts.clear();

        // In confirm mode the list shows pending requests. If there are none, confirmMode is
        // cleared and the full contact list is used instead, so confirm mode never shows an empty
        // list.
        if (confirmMode) {
            this.contacts = Contact.getNeedConfirmation();
            if(this.contacts.size() == 0) {
                confirmMode = false;
                this.btnCheckContactRequests.setVisibility(View.GONE);

                // Private mode lists every contact; otherwise only contacts from getAllPublic are
                // listed.
                if (Peltania.getInstance().getPrivateMode()) {
                    this.contacts = Contact.getAll();
                } else {
                    this.contacts = Contact.getAllPublic();
                }
            }


        } else {
            // Here the pending requests only decide the button and empty-image visibility, both
            // ways as requests come and go. The full list replaces them below.
            this.contacts = Contact.getNeedConfirmation();
            // A pending request also hides the empty-contacts image, even if the full list below
            // turns out to be empty.
            if(this.contacts.size() == 0){
                this.btnCheckContactRequests.setVisibility(View.GONE);
            } else {
                this.btnCheckContactRequests.setVisibility(View.VISIBLE);
                this.noContact.setVisibility(View.GONE);
            }

            if (Peltania.getInstance().getPrivateMode()) {
                this.contacts = Contact.getAll();
            } else {
                this.contacts = Contact.getAllPublic();
            }
        }

        Log.d(LOG, "displayContacts() --> contacts.size() (Post DB) = " + contacts.size());
        Log.d(LOG, "" +  contacts.toString());
        // A new adapter is built on every call and all five row listeners are attached again, so
        // adapter state such as edit and confirm mode comes only from this call's arguments.
        this.contactListAdapter = new ContactListAdapter(Peltania.getContext(),
                R.layout.contact_list_row, contacts);

        this.contactListAdapter.setOnDeleteEventListener(this.onDeleteEventListener);
        this.contactListAdapter.setOnEditEventListener(this.onEditEventListener);
        this.contactListAdapter.setOnDeclineEventListener(this.onDeclineEventListener);
        this.contactListAdapter.setOnAcceptEventListener(this.onAcceptEventListener);
        this.contactListAdapter.setOnContactClickEventListener(this.onContactClickEventListener);

        this.contactListAdapter.setEditMode(editMode);
        this.contactListAdapter.setConfirmMode(confirmMode);

        this.contactListAdapter.notifyDataSetChanged();
        this.contactListView.setAdapter(this.contactListAdapter);

        Bundle bun = new Bundle();
        bun.putInt(BUN_KEY_CONTACT_LIST_LENGTH, this.contacts.size());
        // The count goes to the handler instead of setting visibility here. That way list, feed
        // and empty image all change in one place that also knows whether the feed is showing.
        this.sendMessageToAddContactHandler(CONTACT_VIEW_LIST_BASE_ON_CONTACTS, bun);
    }

    private void sendContactRequest() {
        // Cancelling interrupts a search that is still running, so only the newest request sends
        // outcome messages. An empty box starts no task, but any previous search is still
        // cancelled.
        this.taskSearchAddContact.cancel(true);
        this.taskSearchAddContact = new searchAddContact();
        String username = etSearchContact.getText().toString();
        if(username.length() > 0) {
            // The raw text is passed in. The task lowercases and trims it before any lookup.
            this.taskSearchAddContact.execute(etSearchContact.getText().toString());
        }
    }

    private void sendMessageToAddContactHandler(int what, Bundle bun) {
        // The bundle is optional. The count-based message reads a missing length as 0, which shows
        // the empty-contacts image.
        Message message = new Message();
        message.what = what;
        if(bun != null) {
            message.setData(bun);
        }

        this.mHandler.sendMessage(message);
    }

    /**
     * Main-thread message handler that owns the visibility of the add-username feed, the list, the
     * empty image and the add and clear buttons. It holds the activity through a WeakReference so
     * queued messages do not keep a finished activity in memory.
     */
    private static class addContactHandler extends Handler {

        private final WeakReference<ContactList> mTarget;

        public static final String CONTACT_HANDLER_BN_KEY_IS_SHOW_FEED = "CONTACT_HANDLER_IS_SHOW_FEED";
        public static final String CONTACT_HANDLER_BN_KEY_IS_WRITTING = "CONTACT_HANDLER_IS_WRITTING";
        public static final String CONTACT_HANDLER_BN_KEY_LAST_HANDLE_MESSAGE = "CONTACT_HANDLER_LAST_HANDLE_MESSAGE";

        /**
         * isShowingFeed records whether the feed is up, isWritting whether the search box has
         * text, and lastHandleMessage the code of the last message handled. onSaveInstanceState
         * saves all three.
         */
        public boolean isShowingFeed = false;
        public boolean isWritting = false;
        public int lastHandleMessage = 0;

        public addContactHandler(ContactList context) {
            mTarget = new WeakReference<ContactList>(context);
        }

        public void setState(boolean feed, boolean write, int last) {
            Log.d(LOG, "feed " + feed + " writting " + write + " last " + last);

            this.isShowingFeed = feed;
            this.isWritting = write;
            this.lastHandleMessage = last;
        }

        /**
         * Posts CONTACT_VIEW_LIST and then the typing message that matches isWritting, so views
         * are rebuilt from the state set by setState.
         */
        public void updateStateComponents() {
            this.sendEmptyMessage(CONTACT_VIEW_LIST);
            if (this.isWritting) {
                this.sendEmptyMessage(CONTACT_WRITING_USERNAME);
            } else {
                this.sendEmptyMessage(CONTACT_EMPTY_USERNAME);
            }

        }

        /**
         * Exactly one area is shown: the feed when asked for, otherwise the list if there are
         * contacts, or the empty image if there are none. For example, shouldShowFeed false with 0
         * contacts hides the feed and the list and shows the empty image.
         */
        public void showFeed(boolean shouldShowFeed) {
            ContactList target = mTarget.get();
            boolean noContacts = target.contacts.size() == 0;

            target.lytAddUsernameFeed.setVisibility(shouldShowFeed ? View.VISIBLE : View.GONE);
            target.contactListView.setVisibility((!shouldShowFeed && !noContacts) ? View.VISIBLE
                    : View.GONE);

            target.noContact.setVisibility((shouldShowFeed == false && noContacts) ? View.VISIBLE
                    : View.GONE);

            this.isShowingFeed = shouldShowFeed;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG, "handleMessage() " + msg.what);
            super.handleMessage(msg);
            ContactList target = mTarget.get();

            Bundle bun = msg.getData();
            int ContactLength = 0;
            // The current box text is read when the message is handled, so outcome texts quote
            // what is in the box at that moment.
            String etUsernameContact = target.etSearchContact.getText().toString();

            String checkingUsername;

            switch (msg.what) {
            // Outcomes that end the search show the feed with a formatted text and hide the
            // progress bar. CONTACT_LOADING_USERNAME below shows the feed but leaves the progress
            // bar as it is.
            case CONTACT_ADD_MYSELF:
                checkingUsername = String.format(
                        target.getString(R.string.lbl_contact_by_own_username), etUsernameContact);
                target.tvAddUsernameFeed.setText(checkingUsername);
                this.showFeed(true);
                target.pgbAddUsernameFeed.setVisibility(View.GONE);
                break;

            case CONTACT_ADD_DUPLICATE:
                checkingUsername = String.format(
                        target.getString(R.string.lbl_contact_already_on_list), etUsernameContact);
                target.tvAddUsernameFeed.setText(checkingUsername);

                this.showFeed(true);
                target.pgbAddUsernameFeed.setVisibility(View.GONE);
                break;

            case CONTACT_ADD_FAILED:
                checkingUsername = String.format(
                        target.getString(R.string.lbl_no_contact_by_username), etUsernameContact);
                target.tvAddUsernameFeed.setText(checkingUsername);

                this.showFeed(true);
                target.pgbAddUsernameFeed.setVisibility(View.GONE);
                break;
            case CONTACT_LOADING_USERNAME:
                checkingUsername = String.format(target.getString(R.string.lbl_checking),
                        etUsernameContact);
                target.tvAddUsernameFeed.setText(checkingUsername);

                this.showFeed(true);

                break;
            case CONTACT_ADD_SUCCESS:
                // Clearing the box makes usernameWatcher queue CONTACT_EMPTY_USERNAME, which hides
                // the add and clear buttons. onPostExecute then redraws the list.
                this.showFeed(false);
                target.etSearchContact.setText("");
                break;
                
            case CONTACT_VIEW_LIST_BASE_ON_CONTACTS:
                
                boolean noContact = false;
                
                // The count comes from the bundle and not from target.contacts, so a replayed
                // message uses the count it was sent with.
                if (bun != null) {
                    ContactLength = bun.getInt(BUN_KEY_CONTACT_LIST_LENGTH);
                    noContact = (ContactLength == 0);
                }
                
                Log.d(LOG, "isShowingFeed " + this.isShowingFeed + " noContact " + noContact + " weird validation " + (this.isShowingFeed == false && noContact == false));
                
                // showFeed sets visibility from target.contacts first. The two lines after it then
                // apply the bundle count. For example, with no feed and a count of 0, the empty
                // image is shown and the list is hidden.
                this.showFeed(this.isShowingFeed);
                
                target.noContact.setVisibility((this.isShowingFeed == false && noContact == true) ? View.VISIBLE
                        : View.GONE);

                target.contactListView.setVisibility((this.isShowingFeed == false && noContact == false) ? View.VISIBLE : View.GONE);
                
                // While the box holds text, the add and clear buttons are kept visible after the
                // list is redrawn.
                if(this.isWritting) {
                   target.btnClearAddContact.setVisibility(View.VISIBLE);
                   target.btnAddContact.setVisibility(View.VISIBLE);
                } 
                
                break;
            case CONTACT_VIEW_LIST:
                this.showFeed(false);
                break;

            case CONTACT_WRITING_USERNAME:
                target.btnClearAddContact.setVisibility(View.VISIBLE);
                target.btnAddContact.setVisibility(View.VISIBLE);
                this.isWritting = true;
                break;

            case CONTACT_EMPTY_USERNAME:
                target.btnClearAddContact.setVisibility(View.GONE);
                target.btnAddContact.setVisibility(View.GONE);
                this.isWritting = false;
                this.showFeed(false);
                break;
            }

            // Recorded for every message, including codes that match no case, and saved by
            // onSaveInstanceState.
            this.lastHandleMessage = msg.what;
            Log.d(LOG, "lasthandleMessage() " + this.lastHandleMessage);
        }
    };

    private class searchAddContact extends AsyncTask<String, String, String> {

        /**
         * Connectivity is checked in onPreExecute on the main thread. doInBackground does a lookup
         * only if a connection was there at that point.
         */
        private boolean hadInternet;

        @Override
        protected void onPreExecute() {
            this.hadInternet = ContactList.this.haveInternet();
        }

        @Override
        protected String doInBackground(String... targetUsernames) {
            if (this.hadInternet) {
                // The screen orientation is locked while the lookup runs and unlocked at the end
                // of doInBackground on every path. Progress and outcomes reach the UI only through
                // mHandler messages.
                ContactList.this.lockScreenOrientation();
                ContactList.this.mHandler.sendEmptyMessage(CONTACT_LOADING_USERNAME);
                ContactList.this.hideKeyboard(ContactList.this.etSearchContact);

                for (String tUsername : targetUsernames) {
                    // Lookups are lowercase and trimmed, so "  Bob " is searched as "bob". Each
                    // entered username gets its own outcome message.
                    String targetUsername = tUsername.toLowerCase().trim();

                    // Entering your own username sends CONTACT_ADD_MYSELF without calling the API.
                    if (!targetUsername.equals(Peltania.getInstance().getUsername())) {
                        String result = PTAPI.getInstance().findJIDbyUsername(targetUsername);

                        // The empty defaults make a failed parse report CONTACT_ADD_FAILED, and a
                        // missing nickname or public_key empties jid again.
                        String jid = "";
                        String public_key = "";
                        String contactName = "";
                        String yourName = Peltania.getInstance().getDisplayName();

                        try {
                            // All three keys must be present. getString throws on any missing key,
                            // and the catch then empties jid.
                            JSONObject JSONResult = new JSONObject(result);
                            jid = JSONResult.getString("jid");
                            contactName = JSONResult.getString("nickname");
                            public_key = JSONResult.getString("public_key");
                        } catch (JSONException e) {
                            Log.e(LOG, "sendContactRequest() --> " + e.getMessage());
                            jid = "";
                        }

                        if (!jid.equals("")) {

                            // A contact already stored under this JID is reported as a duplicate,
                            // and nothing is sent to the roster.
                            Contact c = Contact.findByJID(jid);

                            if (c != null) {
                                ContactList.this.mHandler.sendEmptyMessage(CONTACT_ADD_DUPLICATE);
                            } else {

                                String[] groups = {"Public"};

                                // A roster failure is reported, and no contact is saved.
                                try {
                                    // The roster is sent your display name and Peltania.LIFE_SPAN.
                                    // The contact is saved locally only if this call returns, and
                                    // continue skips the save for this username.
                                    PTAPI.getInstance().addContactToRoster(jid, contactName, groups,
                                            yourName, Peltania.LIFE_SPAN);
                                } catch (SmackException | IOException e) {
                                    e.printStackTrace();
                                    ContactList.this.mHandler.sendEmptyMessage(CONTACT_ADD_FAILED);
                                    continue;
                                }

                                // The new contact is saved as public with the looked-up key,
                                // nickname and JID, in the pending state for a request that this
                                // user started.
                                Contact contact = new Contact();
                                contact.setEncryptionKey(public_key);
                                contact.setDisplayName(contactName);
                                contact.setJID(jid);
                                contact.setLastKnownUsername(targetUsername);
                                contact.setIsPublic(true);
                                contact.setStatus(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST);
                                contact.save();

                                ContactList.this.mHandler.sendEmptyMessage(CONTACT_ADD_SUCCESS);

                            }

                        } else {

                            ContactList.this.mHandler.sendEmptyMessage(CONTACT_ADD_FAILED);
                        }

                    } else {
                        ContactList.this.mHandler.sendEmptyMessage(CONTACT_ADD_MYSELF);
                    }

                }

            }

            ContactList.this.unlockScreenOrientation();

            ContactList.this.unlockScreenOrientation();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread once the search ends, including when there was no
            // connection. It redraws the normal list, which leaves edit and confirm mode.
            ContactList.this.displayContacts(false, false);
        }
    }

    /**
     * Finds an installed activity that accepts plain-text ACTION_SEND and whose package starts
     * with one of the listed prefixes. Prefixes are tried in order, and the intent is pinned to
     * the first match. Null means no matching app, and onResume then skips that share prompt.
     */
    public Intent findTwitterClient() {

        String[] twitterApps = {
            "com.twitter.android"
        };

        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");

        PackageManager packageManager = this.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }

        return null;
    }

    /**
     * Same search as findTwitterClient with its own prefix list. It returns a plain-text
     * ACTION_SEND intent pinned to the matching package, or null.
     */
    public Intent findFacebookClient() {

        String[] facebookApps = {
            "com.facebook.katana"
        };

        Intent faceIntent = new Intent(Intent.ACTION_SEND);
        faceIntent.setType("text/plain");

        PackageManager packageManager = this.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(faceIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < facebookApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                if (p != null && p.startsWith(facebookApps[i])) {
                    faceIntent.setPackage(p);
                    return faceIntent;
                }
            }
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contacts_options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The first menu item's title shows the opposite of the current edit mode. The adapter is
        // built in onResume, before the menu can open.
        MenuItem item = menu.getItem(0);
        item.setTitle(contactListAdapter.getEditMode() ? "Done Editing" : "Edit Contacts");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item toggles edit mode and leaves confirm mode, whichever item was picked.
        this.displayContacts(!contactListAdapter.getEditMode(), false);
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void notifyUI() {
        Log.d(LOG, "Notifying UI ");

        // Before the first displayContacts there is no adapter, and nothing is refreshed.
        if (contactListAdapter != null) {
            // affect global variable contacts
            if (Peltania.getInstance().getPrivateMode()) {
                // Reloads the full list for the current privacy mode and keeps the adapter's edit
                // and confirm mode. This differs from displayContacts, which builds a new adapter.
                this.contacts = Contact.getAll();
            } else {
                this.contacts = Contact.getAllPublic();
            }

            Log.d(LOG, "contacts size " + this.contacts.size());

            // affect adapter
            this.contactListAdapter.notifyDataSetInvalidated();
            this.contactListAdapter.clear();
            this.contactListAdapter.addAll(this.contacts);

            // refresh the list view
            this.contactListAdapter.notifyDataSetChanged();

        }
    }

    private class DataUpdateReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(LOG, "DataUpdateReceiver --> onReceive()");
            Log.d(LOG, "DataUpdateReceiver --> onReceive() --> intent.getAction() = " + intent.getAction());

            // ContactUpdates redraws the list in edit mode. UpdateStatusBar changes the status bar
            // only when a MESSAGE extra is present. NewChatMessage blinks the conversations button
            // with the shared animation built in onCreate.
            if (intent.getAction().equals("ContactUpdates")) {
                ContactList.this.displayContacts(true, false);
            } else if (intent.getAction().equals(
                    "UpdateStatusBar")) {
                if (intent.hasExtra("MESSAGE")) {
                    ContactList.this.updateStatusBar(intent
                            .getStringExtra("MESSAGE"));
                }
            } else if (intent.getAction().equals("NewChatMessage")) {                	
                Log.d(LOG, "Attempting to animate convo button");
                ContactList.this.btnConvos.startAnimation(blinkanimation);
            }
        }
    }
}
