/*
 * Runs the screen where the user types a username, picks a lifespan for the request and sends a
 * contact request. onResume binds the buttons, the spinner and the lock image. The send button
 * calls sendContactRequest, which locks the orientation, shows a progress dialog, hides the
 * keyboard and starts a background thread. That thread looks up the username through PTAPI, checks
 * for an existing contact, adds the contact to the roster and saves a local Contact. It reports
 * the outcome to addContactHandler as one of three message codes, and the handler then closes the
 * dialog and either finishes the screen or shows an error.
 */
package com.peltania.app.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.Contact;
import com.peltania.app.model.enums.ContactStatus;
import com.peltania.app.model.enums.MessageLifeSpan;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContact extends PeltaNiaBaseActivity {
	
	private static final String LOG = "AddContact";
	/**
	 * Message codes the worker thread sends to addContactHandler; the handler's switch picks its
	 * reaction from them.
	 */
	private static final int CONTACT_ADD_SUCCESS = 3001;
	private static final int CONTACT_ADD_FAILED = 3002;
    private static final int CONTACT_ADD_DUPLICATE = 3003;

    /**
     * Lifespan passed to addContactToRoster when a request is sent again: 365 * 24 * 3600 =
     * 31536000 seconds. A new request takes the lifespan picked in the spinner.
     */
    public static String LIFE_SPAN = "31536000"; // A year, in seconds

	private Button btnDone;
	private Button btnSendRequest;
	private EditText editContactUsername;
	private Spinner editRequestLifespan;
	private ArrayAdapter<MessageLifeSpan> lifespanAdapter;
    private ProgressDialog progress;

    private ImageView lockImage;
    /**
     * Index into the eight lock colours; it runs from 0 to 7 and wraps back to 0.
     */
    private int imageTag = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
		// FLAG_SECURE keeps this window's content out of screenshots and off displays that are not
		// secure.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.add_contact);

        TextView text_bar = (TextView) findViewById(R.id.textStatusBar);
        text_bar.setText(Peltania.lastStatus);
	}

	@Override
	public void onResume() {
		super.onResume();
		unlockScreenOrientation();
		Log.d(LOG, "onResume");

		// Binding happens on every resume, so the listeners and the spinner adapter are set up
		// again each time the screen returns.
		bindButtons("ContactList");
		bindControls();
	}

	public void bindControls() {
		btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(btnDoneOnClick);
		btnSendRequest = (Button) findViewById(R.id.btnSendRequest);
		btnSendRequest.setOnClickListener(btnSendRequestOnClick);

		editContactUsername = (EditText) findViewById(R.id.editContactUsername);
		editRequestLifespan = (Spinner) findViewById(R.id.editRequestLifespan);

		// The spinner offers only lifespans whose seconds() is positive, copied in enum order.
		MessageLifeSpan[] lifespans = MessageLifeSpan.values();
		// The array is as long as the full enum, so any slot past the last copied value (index c
		// and up) stays null.
		MessageLifeSpan[] newLifespans = new MessageLifeSpan[lifespans.length];
		int c = 0;
		for (MessageLifeSpan l : lifespans) {
			if (l.seconds() > 0) {
				newLifespans[c] = l;
				c++;
			}
		}

		lifespanAdapter = new ArrayAdapter<MessageLifeSpan>(this, android.R.layout.simple_spinner_item, newLifespans);
		editRequestLifespan.setAdapter(lifespanAdapter);
		lifespanAdapter.setDropDownViewResource(R.layout.lifespan_list_row);

		// Preselects the last slot of newLifespans.
		editRequestLifespan.setSelection(newLifespans.length -1);

        lockImage = (ImageView) findViewById(R.id.imageView2);
        lockImage.setOnClickListener(lockImageOnClick);
	}

	/**
	 * The Handler is built while the activity is constructed, so handleMessage runs on that thread
	 * and can touch the dialog and the views, which the worker thread cannot.
	 */
	private Handler addContactHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d(LOG, "handleMessage()");
			super.handleMessage(msg);

            // progress is assigned in sendContactRequest before the worker starts, so it is set by
            // the time any message arrives.
            progress.dismiss();
			// Releases the orientation lock taken at the start of sendContactRequest.
			unlockScreenOrientation();

			switch(msg.what) {
				case CONTACT_ADD_SUCCESS:
					finish();
					break;
				case CONTACT_ADD_FAILED:
					showMessage("Error", "Contact Request Unsuccessful. The Username May Be Incorrect.");
					break;
                case CONTACT_ADD_DUPLICATE:
                    showMessage("Error", "The Contact for That Username is Already on Your Contact List.");
                    break;
				default:
					break;
			}
		}
	};
	
	private View.OnClickListener btnDoneOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener btnSendRequestOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendContactRequest();
		}
	};

    private View.OnClickListener lockImageOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap shows the next colour. On the eighth tap (tag 7) the image turns white and
            // the tag goes back to 0, so the cycle starts again with blue.
            switch (imageTag) {
                case 0:
                    lockImage.setImageResource(R.drawable.pt_lock_blue);
                    ++imageTag;
                    break;
                case 1:
                    lockImage.setImageResource(R.drawable.pt_lock_green);
                    ++imageTag;
                    break;
                case 2:
                    lockImage.setImageResource(R.drawable.pt_lock_magenta);
                    ++imageTag;
                    break;
                case 3:
                    lockImage.setImageResource(R.drawable.pt_lock_yellow);
                    ++imageTag;
                    break;
                case 4:
                    lockImage.setImageResource(R.drawable.pt_lock_pink);
                    ++imageTag;
                    break;
                case 5:
                    lockImage.setImageResource(R.drawable.pt_lock_dull_gn);
                    ++imageTag;
                    break;
                case 6:
                    lockImage.setImageResource(R.drawable.pt_lock_turquoise);
                    ++imageTag;
                    break;
                case 7:
                    lockImage.setImageResource(R.drawable.pt_lock_white);
                    imageTag = 0;
                    break;
                default:
                    break;
            }
        }
    };

	private void sendContactRequest() {
        // The orientation stays locked until addContactHandler receives a result and unlocks it.
        lockScreenOrientation();

        if (haveInternet()) {
            progress = new ProgressDialog(AddContact.this);
            progress.setTitle("Please wait");
            progress.setMessage("Sending Request...");
            progress.show();

            // Hides the soft keyboard that is still open from typing the username, so the progress
            // dialog is not covered.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editContactUsername.getWindowToken(), 0);

            Thread addContactThread = new Thread() {
                public void run() {
                    // The username is read on the worker thread when it starts running, not when
                    // the button was pressed.
                    String targetUsername = editContactUsername.getText().toString();
                    // The lookup result is parsed below as a JSON object that must hold the keys
                    // jid, nickname and public_key.
                    String result = PTAPI.getInstance().findJIDbyUsername(targetUsername);

                    // Defaults stay empty if parsing fails, and a missing nickname or public_key
                    // empties jid again, so the request is reported as failed.
                    String jid = "";
                    String public_key = "";
                    String contactName = "";
                    String yourName = Peltania.getInstance().getDisplayName();
					// The selected lifespan is read here; its seconds() value becomes the lifespan
					// argument of the roster call.
					MessageLifeSpan selectedItem = (MessageLifeSpan) editRequestLifespan.getSelectedItem();
                    try {
                        JSONObject JSONResult = new JSONObject(result);
                        jid = JSONResult.getString("jid");
                        contactName = JSONResult.getString("nickname");
                        public_key = JSONResult.getString("public_key");
                    } catch (JSONException je) {
                        Log.e(LOG, "sendContactRequest() --> " + je.getMessage());
                        jid = "";
                    }
                    if (!jid.equals("")) {
                        // A contact already stored under this jid ends the request as a duplicate,
                        // and nothing is sent to the roster.
                        Contact c = Contact.findByJID(jid);
                        if (c != null) {
                            addContactHandler.sendEmptyMessage(CONTACT_ADD_DUPLICATE);
                        } else {
							String[] groups = {"Public"};
							// A roster failure is reported, and no contact is saved.
							try {
								// The lifespan goes over as a decimal string of seconds. For
								// example, a value whose seconds() is 3600 is sent as "3600".
								PTAPI.getInstance().addContactToRoster(jid, contactName, groups, yourName, Integer.toString(selectedItem.seconds()));
							} catch (SmackException | IOException e) {
								e.printStackTrace();
								addContactHandler.sendEmptyMessage(CONTACT_ADD_FAILED);
								return;
							}
							// The local record is created only after the roster call succeeds. Its
							// status stays pending until the other side answers the buddy request.
							Contact contact = new Contact();
                            contact.setEncryptionKey(public_key);
                            contact.setDisplayName(contactName);
							contact.setJID(jid);
							contact.setLastKnownUsername(targetUsername);
                            contact.setIsPublic(true);
                            contact.setStatus(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST);
                            contact.save();

                            addContactHandler.sendEmptyMessage(CONTACT_ADD_SUCCESS);
                        }
                    } else {
                        addContactHandler.sendEmptyMessage(CONTACT_ADD_FAILED);
                    }
                }
            };
            addContactThread.start();
        }
	}
}
