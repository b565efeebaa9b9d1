/*
 * Options screen for the account and for message expiry. Each resume binds the shared navigation
 * buttons through bindButtons, then bindControls wires every view and sets the toggles and status
 * bar from preferences, and then loadData fills the username and selects the stored lifespan.
 * Settings are read and written through the Peltania singleton under the keys "msg_exp",
 * "exp_after_read", "show_status" and "req_login". Other buttons open Settings, PasswordSetup,
 * Disclaimer or the username-change screen, which returns a new username through onActivityResult.
 * Logout asks for confirmation, then clears conversations, disconnects chat and sends the user to
 * Login.
 */
package com.peltania.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.Conversation;
import com.peltania.app.model.enums.MessageLifeSpan;
import com.peltania.utils.OnSwipeTouchListener;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;

public class Options extends PeltaNiaBaseActivity {

	private static final String LOG = "Options";
	private Intent i;
	private EditText etUsername;
	private TextView textFeatures;
	private TextView textSettings;
	private TextView textPassword;
	private Button btnShare;
	private Button btnCopy;

	private EditText editName;
	private Spinner editLifespan;
	private Button btnEditSave;
	private ImageButton btnFeatures;
	private ImageButton btnSettings;
	private ImageButton btnPassword;
	private Button btnRefresh;
	private ToggleButton tglSent;
	private ToggleButton tglRead;
	private ArrayAdapter<MessageLifeSpan> lifespanAdapter;

	/**
	 * When false, the display-name field is disabled and the button reads "edit". When true, the
	 * field is editable and the button reads "save".
	 */
	private boolean editMode;

	private ImageView lockImage;
	/**
	 * Index, from 0 to 7, of the lock colour that the next click replaces. It starts at 0 and is
	 * not saved, so a new instance starts the cycle again.
	 */
	private int imageTag;

	private static final int CHANGE_USERNAME_REQUEST = 1;

	/**
	 * The ordinal of CHANGE_USERNAME_REQUEST, which is 0, is used both when launching the child
	 * screen and when matching its result, so the two always agree.
	 */
	private static enum ACTIONS_FOR_RESULT {
		CHANGE_USERNAME_REQUEST
	}

	private AdapterView.OnItemSelectedListener editLifeSpanItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			// The seconds value of the chosen lifespan is stored under "msg_exp", and loadData
			// later maps it back to a spinner entry.
			MessageLifeSpan mLifespan = (MessageLifeSpan) editLifespan.getSelectedItem();
			Peltania.getInstance().saveIntPref("msg_exp", mLifespan.seconds());
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * OnClick DISCLAIMER Handler
	 */
	private View.OnClickListener btnDisclaimerOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This button starts the "Disclaimer" activity view
			Intent i = new Intent(Options.this, Disclaimer.class);
			Peltania.lastActivity = getIntent().getComponent().toString();
			startActivity(i);
		}
	};

	private View.OnClickListener btnShareOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String username = Peltania.getInstance().getUsername();
			// The shared text embeds the current username so the recipient can add this user.
			sharingIntent.putExtra(Intent.EXTRA_TEXT, "Add me on Peltania.\n" + "Disappearing messages.\n" + "My Username is " + username + ".\n" +
					"iOS: http://goo.gl/ZpNRvd\nAndroid: http://goo.gl/QjbpT1");
			startActivity(Intent.createChooser(sharingIntent, "Share using"));
		}
	};

	@SuppressLint("NewApi")
	private View.OnClickListener btnCopyOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String username = Peltania.getInstance().getUsername();
			// Before Honeycomb only android.text.ClipboardManager exists. From 3.0 on, the content
			// version with ClipData is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// 2.x
				Peltania.getContext();
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(username);
			} else {
				// 3.0+
				Peltania.getContext();
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Peltania Username", username);
				clipboard.setPrimaryClip(clip);
			}

			acknowledgeCopy();
		}
	};

	private View.OnClickListener btnEditSaveOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One button toggles between the two modes. The first click enables editing and shows
			// the keyboard, and the second click saves.
			if (!editMode) {
				// Start editing --> Change button label to "save" and enable
				// EditText
				editMode = true;

				// Enable "editName"
				editName.setEnabled(true);
				editName.requestFocus();

				// Show soft keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editName, InputMethodManager.SHOW_IMPLICIT);

				// Switch button label to "save"
				btnEditSave.setText("save");
			} else {
				// Save edit --> Change button label to "edit" and disable
				// EditText
				editMode = false;

				// The name is saved locally first, then PTAPI.addEmailPass runs on the UI thread.
				// Any Throwable from that call is printed and swallowed, so the screen still
				// leaves edit mode.
				Peltania.getInstance().saveDisplayName(editName.getText().toString());

				try {
					PTAPI.getInstance().addEmailPass();
				} catch (Throwable e) {
					e.printStackTrace();
				}

				// Disable "editName"
				editName.setEnabled(false);
				editName.clearFocus();

				// Switch button label to "edit"
				btnEditSave.setText("edit");
			}
		}
	};

	private View.OnClickListener btnRefreshOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			refreshUsername();
		}
	};

	private View.OnClickListener btnFeaturesOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			logout();
		}
	};

	private View.OnClickListener btnSettingsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(Options.this, Settings.class);
			Peltania.lastActivity = getIntent().getComponent().toString();
			startActivity(i);
		}
	};

	private View.OnClickListener btnPasswordOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(Options.this, PasswordSetup.class);
			Peltania.lastActivity = getIntent().getComponent().toString();
			startActivity(i);
		}
	};

	private View.OnClickListener tglSentOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The toggles are looked up again on each click. Checking Sent stores exp_after_read =
			// false and unchecks Read. Unchecking writes nothing, so both toggles can show off
			// while the preference keeps its last value.
			tglSent = (ToggleButton) findViewById(R.id.tglSent);
			tglRead = (ToggleButton) findViewById(R.id.tglRead);
			boolean checked = tglSent.isChecked();
			if (checked) {
				// Update bool pref & untoggle tglRead
				Peltania.getInstance().saveBoolPref("exp_after_read", false);
				tglRead.setChecked(false);
			}
		}
	};

	private View.OnClickListener tglReadOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This mirrors the Sent handler. Checking Read stores exp_after_read = true and
			// unchecks Sent.
			tglSent = (ToggleButton) findViewById(R.id.tglSent);
			tglRead = (ToggleButton) findViewById(R.id.tglRead);
			boolean checked = tglRead.isChecked();
			if (checked) {
				// Update bool pref & untoggle tglSent
				Peltania.getInstance().saveBoolPref("exp_after_read", true);
				tglSent.setChecked(false);
			}
		}
	};

	private View.OnClickListener lockImageOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each click moves one step through eight colours and wraps from 7 back to 0. For
			// example, with imageTag 2 a click shows magenta and sets imageTag to 3, and with
			// imageTag 7 it shows white and resets to 0.
			switch (imageTag) {
			case 0: // was white
				lockImage.setImageResource(R.drawable.pt_lock_blue);
				imageTag++; // will be blue
				break;
			case 1: // was blue
				lockImage.setImageResource(R.drawable.pt_lock_green);
				imageTag++; // will be green
				break;
			case 2: // was green
				lockImage.setImageResource(R.drawable.pt_lock_magenta);
				imageTag++; // will be magenta
				break;
			case 3: // was magenta
				lockImage.setImageResource(R.drawable.pt_lock_yellow);
				imageTag++; // will be yellow
				break;
			case 4: // was yellow
				lockImage.setImageResource(R.drawable.pt_lock_pink);
				imageTag++; // will be pink
				break;
			case 5: // was pink
				lockImage.setImageResource(R.drawable.pt_lock_dull_gn); // dull
																		// green
				imageTag++; // will be dull green
				break;
			case 6: // was dull green
				lockImage.setImageResource(R.drawable.pt_lock_turquoise);
				imageTag++; // will be turquoise
				break;
			case 7: // was turquoise
				lockImage.setImageResource(R.drawable.pt_lock_white);
				imageTag = 0; // will be white
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
		// FLAG_SECURE keeps the screen out of screenshots and out of recent-apps previews.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.options);
		TextView textStatusBar = (TextView) findViewById(R.id.textStatusBar);
		textStatusBar.setText(Peltania.lastStatus);

		editMode = false;

		final LinearLayout lv = (LinearLayout) findViewById(R.id.options_layout);
		// Swipes reuse tab navigation by programmatically clicking the conversation or contacts
		// buttons, which runs whatever listeners bindButtons attached. Top and bottom swipes are
		// ignored.
		lv.setOnTouchListener(new OnSwipeTouchListener(this) {

			@Override
			public void onSwipeTop() {
			}

			@Override
			public void onSwipeRight() {
				ImageButton btnConvos = (ImageButton) findViewById(R.id.btnConvos);
				btnConvos.performClick();
			}

			@Override
			public void onSwipeLeft() {
				ImageButton btnContacts = (ImageButton) findViewById(R.id.btnContacts);
				btnContacts.performClick();
			}

			@Override
			public void onSwipeBottom() {
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch is passed to the listener's gesture detector, and its result decides
				// whether the event counts as consumed.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		super.onResume();

		// The order matters, because loadData uses etUsername and lifespanAdapter, which
		// bindControls sets up.
		this.bindButtons("Options");
		this.bindControls();
		this.loadData();
	}

	public void refreshUsername() {
		Intent chU = new Intent(Options.this, Options_changeUsername.class);
		// The result comes back to onActivityResult with request code 0.
		startActivityForResult(chU, ACTIONS_FOR_RESULT.CHANGE_USERNAME_REQUEST.ordinal());
	}

	public void bindControls() {

		this.btnShare = (Button) findViewById(R.id.btnShare);
		this.btnShare.setOnClickListener(this.btnShareOnClick);

		this.btnCopy = (Button) findViewById(R.id.btnCopy);
		this.btnCopy.setOnClickListener(this.btnCopyOnClick);

		this.btnEditSave = (Button) findViewById(R.id.btnEditSave);
		this.btnEditSave.setOnClickListener(this.btnEditSaveOnClick);

		this.tglSent = (ToggleButton) findViewById(R.id.tglSent);
		this.tglSent.setOnClickListener(this.tglSentOnClick);
		// Both toggles are derived from the one boolean preference as opposites, so exactly one of
		// them shows checked when the screen opens.
		Boolean sentChecked = !(Peltania.getInstance().getBoolPref("exp_after_read"));
		this.tglSent.setChecked(sentChecked);

		this.tglRead = (ToggleButton) findViewById(R.id.tglRead);
		this.tglRead.setOnClickListener(this.tglReadOnClick);
		Boolean readChecked = Peltania.getInstance().getBoolPref("exp_after_read");
		this.tglRead.setChecked(readChecked);

		this.btnRefresh = (Button) findViewById(R.id.btnRefresh);
		this.btnRefresh.setOnClickListener(this.btnRefreshOnClick);

		this.editName = (EditText) findViewById(R.id.editName);
		this.editName.setText(Peltania.getInstance().getDisplayName());

		this.textFeatures = (TextView) findViewById(R.id.textFeatures);
		this.textFeatures.setOnClickListener(this.btnFeaturesOnClick);

		this.btnFeatures = (ImageButton) findViewById(R.id.btnFeatures);
		this.btnFeatures.setOnClickListener(this.btnFeaturesOnClick);

		this.textSettings = (TextView) findViewById(R.id.textSettings);
		this.textSettings.setOnClickListener(this.btnSettingsOnClick);

		this.btnSettings = (ImageButton) findViewById(R.id.btnSettings);
		this.btnSettings.setOnClickListener(this.btnSettingsOnClick);

		this.textPassword = (TextView) findViewById(R.id.textPassword);
		this.textPassword.setOnClickListener(this.btnPasswordOnClick);

		this.btnPassword = (ImageButton) findViewById(R.id.btnPassword);
		this.btnPassword.setOnClickListener(this.btnPasswordOnClick);

		this.etUsername = (EditText) findViewById(R.id.etUsername);

		this.editLifespan = (Spinner) findViewById(R.id.editLifespan);
		// The spinner lists every MessageLifeSpan value in enum order, which loadData later
		// searches with getPosition.
		this.lifespanAdapter = new ArrayAdapter<MessageLifeSpan>(this, android.R.layout.simple_spinner_item, MessageLifeSpan.values());
		this.editLifespan.setAdapter(lifespanAdapter);
		this.editLifespan.setOnItemSelectedListener(editLifeSpanItemSelectedListener);
		lifespanAdapter.setDropDownViewResource(R.layout.lifespan_list_row);

		// The status bar is hidden when the "show_status" preference is false.
		Boolean show_status = Peltania.getInstance().getBoolPref("show_status");
		if (!show_status)
			textStatusBar.setVisibility(View.GONE);

		this.lockImage = (ImageView) findViewById(R.id.imageView2);
		this.lockImage.setOnClickListener(this.lockImageOnClick);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that finishes without result data is ignored.
		if (data != null) {
			Bundle tBund = data.getExtras();

			if (requestCode == ACTIONS_FOR_RESULT.CHANGE_USERNAME_REQUEST.ordinal()) {
				switch (resultCode) {
				case RESULT_OK:

					String username = tBund.getString("USERNAME");

					// The username is written to the field only for RESULT_OK, and only when the
					// returned extras are not empty.
					if (!(tBund.isEmpty())) {

						if (!(tBund.isEmpty())) {
							etUsername.setText(username);
						}
					}

					break;
				}// end switch that checks result code
			}// end if that checks request code
		}
	}

	public void loadData() {
		this.etUsername.setText(Peltania.getInstance().getUsername());
		int lifespan = Peltania.getInstance().getIntPref("msg_exp");
		Log.d(LOG, "loadData() --> lifespan = " + lifespan);
		try {
			// The stored seconds are mapped back to a MessageLifeSpan and its spinner position. If
			// the lookup or the selection throws, the error is logged and the spinner keeps its
			// current item.
			MessageLifeSpan mLifespan = MessageLifeSpan.fromValue(lifespan);
			int position = this.lifespanAdapter.getPosition(mLifespan);
			this.editLifespan.setSelection(position, true);
		} catch (Exception e) {
			Log.d(LOG, "loadData() --> lifespan Exception");
		}

	}

	/*
	 * Adds Popup acknowledgement of username saved to clipboard
	 */
	private void acknowledgeCopy() {
		Toast.makeText(this, "Username copied to clipboard", Toast.LENGTH_SHORT).show();
	}

	/*
	 * Returns the user to the sign in screen if they click the logout button
	 */
	@Override
	protected void logout() {

		// instantiate the dialog
		builder = new AlertDialog.Builder(this);
		// builder and dialog are fields inherited from the base activity, and this override
		// replaces its logout with a confirmation dialog.
		builder.setMessage("Are you sure you want to log out?").setTitle("Confirm");
		builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// if they click log out, clear conversations from memory
				Conversation.clearAll();
				// disconnect from chat service too
				Presence presence = new Presence(Presence.Type.unavailable);
				// Conversations are cleared before disconnecting, so no messages stay in memory
				// after logout. Going offline with an unavailable presence tells contacts the user
				// has left.
				presence.setStatus("unavailable");
				try {
					Peltania.getInstance().getService().connection.disconnect(presence);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
				// now we know they have logged out
				Peltania.getInstance().saveBoolPref("req_login", true);
				// log the user out (boot them back to the sign in screen
				finish();
				// This screen finishes before Login starts, so Back from Login does not return to
				// Options.
				i = new Intent(Options.this, Login.class);
				Peltania.lastActivity = getIntent().getComponent().toString();
				startActivity(i);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			// Cancel does nothing beyond the automatic dismissal of the dialog.
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		dialog.show();
	}

}
