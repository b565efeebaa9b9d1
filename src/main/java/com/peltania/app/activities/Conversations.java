/*
 * Lists the contacts that have conversations and opens one when its row is tapped. When private
 * mode is on the list holds all of them, otherwise only the public ones. While resumed, the
 * activity publishes itself in Peltania.conversations, and onPause clears that field. Swiping the
 * list right or left presses the contacts or options navigation button. refresh restarts the
 * screen with its own intent and no transition animation.
 */
package com.peltania.app.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.adapters.ConversationListAdapter;
import com.peltania.app.model.Contact;
import com.peltania.app.model.Conversation;
import com.peltania.utils.OnSwipeTouchListener;

import java.util.ArrayList;

public class Conversations extends PeltaNiaBaseActivity {

	private static final String LOG = "Conversations";
	private Button btnClearAll;
	private ListView conversationListView;
    private ArrayList<Contact> contacts;
	private ConversationListAdapter conversationListAdapter;
	private ImageView noConvo;

    private ImageView lockImage;
    private int imageTag = 0;

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.convo_list);

        TextView text_bar = (TextView) findViewById(R.id.textStatusBar);
        text_bar.setText(Peltania.lastStatus);

        // Created here so the first displayConversations call has a list to clear.
        contacts = new ArrayList<Contact>();

        ListView lv = (ListView) findViewById(R.id.conversation_list_view);
        // Horizontal swipes on the list act as shortcuts for the bottom navigation buttons;
        // vertical swipes do nothing.
        lv.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeTop() {
            }

            @Override
            public void onSwipeRight() {
                ImageButton btnContacts = (ImageButton) findViewById(R.id.btnContacts);
                btnContacts.performClick();
            }

            @Override
            public void onSwipeLeft() {
                ImageButton btnOptions = (ImageButton) findViewById(R.id.btnOptions);
                btnOptions.performClick();
            }

            @Override
            public void onSwipeBottom() {
            }

            // Every touch goes to the listener's gesture detector, and its result decides whether
            // the list still gets the event.
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    @Override
	public void onResume() {
		super.onResume();
		Log.d(LOG, "onResume");
        // Set on every resume and cleared in onPause, so the field is non-null only while this
        // screen is in front.
        Peltania.conversations = this;
		bindButtons("Convos");
		bindControls();
		displayConversations();
	}

    /**
     * Finishes the screen and starts the same intent again, so onCreate and onResume rebuild the
     * list from scratch.
     */
    public void refresh() {
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

	@Override
	public void onPause() {
		super.onPause();
        Peltania.conversations = null;
	}
	
	private View.OnClickListener btnClearAllOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// After the stored conversations are cleared, the list is rebuilt so the empty-state
			// image appears at once.
			Conversation.clearAll();
			displayConversations();
		}
	};

    private ConversationListAdapter.OnContactClickEventListener onContactClickEventListener = new ConversationListAdapter.OnContactClickEventListener() {
        @Override
        public void onContactClickEvent(Contact c) {
			displayConversationWith(c);
        }
    };

    /**
     * This screen finishes before the conversation opens. The contact is passed both in
     * Peltania.currentContact and as the CONVERSATIONWITH extra.
     */
    private void displayConversationWith(Contact c) {
        finish();
        Peltania.currentContact = c;
        Intent singleConvo = new Intent(this, SingleConversation.class);
        singleConvo.putExtra("CONVERSATIONWITH", c);
		// Records this screen's component as the previous activity before the conversation opens.
		Peltania.lastActivity = getIntent().getComponent().toString();
        startActivity(singleConvo);
    }

	private void bindControls() {
		conversationListView = (ListView) findViewById(R.id.conversation_list_view);
		btnClearAll = (Button) findViewById(R.id.btnClearAll);
		btnClearAll.setOnClickListener(btnClearAllOnClickListener);
        // The font is loaded from assets again on each resume, because bindControls runs from
        // onResume.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(),"fonts/helveticaNeueThin.ttf");
        btnClearAll.setTypeface(myTypeface);

        lockImage = (ImageView) findViewById(R.id.imageView2);
		noConvo = (ImageView) findViewById(R.id.no_convo);

        lockImage.setOnClickListener(lockImageOnClick);
	}

    private View.OnClickListener lockImageOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same eight-step colour cycle as the other screens: tags 0 to 6 advance, and tag 7
            // shows white and resets to 0.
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

	public void displayConversations() {
		// Empties the list the field held before; the field is then pointed at a new list from
		// Contact.
		contacts.clear();
		if (Peltania.getInstance().getPrivateMode()) {
			contacts = Contact.getAllConversations();
		} else {
			contacts =  Contact.getAllPublicConversations();
		}

        // The placeholder image shows only when no conversation is found.
        if (contacts.size() > 0) {
            noConvo.setVisibility(View.GONE);
        } else {
            noConvo.setVisibility(View.VISIBLE);
        }


		// A new adapter is built on each call with the application context, and the click listener
		// is attached before the adapter is set on the view.
		conversationListAdapter = new ConversationListAdapter(Peltania.getContext(), R.layout.contact_list_row, contacts);
        conversationListAdapter.setOnContactClickEventListener(onContactClickEventListener);
		conversationListAdapter.notifyDataSetChanged();
		conversationListView.setAdapter(conversationListAdapter);
	}
}
