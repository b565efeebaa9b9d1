/*
 * Shows the app's option checkboxes, loads each one from a boolean preference held by the Peltania
 * instance, and writes each change straight back under the keys tone, vibrate, req_login,
 * show_exp_msg, confirm_texting and show_status. onResume finds the views, loads the stored values
 * and only then attaches the listeners, so each resume rebinds the whole screen. Two settings pass
 * through a confirmation dialog: turning confirmation texting on, and changing whether expired
 * messages show, where hiding them also deletes expired chat messages. Done closes the activity,
 * and tapping the lock image steps it through eight colours.
 */
package com.peltania.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.ChatMessage;

public class Settings extends PeltaNiaBaseActivity {
	private static final String LOG = "Settings";

	private Button btnDone;

	private CheckBox cbNotificationTone;
	private CheckBox cbNotificationVibrate;
	private CheckBox cbRequireLogin;
	private CheckBox cbShowExpiredMessages;
	private CheckBox cbConfirmationTexting;
	private CheckBox cbShowPTStatusBar;
	private ImageView lockImage;
	
	private boolean boxIsChecked = false;

	/**
	 * Index of the image the next tap on the lock shows, kept in 0 to 7; it starts at 0, so the
	 * first tap shows blue.
	 */
	private int imageTag = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");

		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays;
		// it is set before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.settings);
		TextView textStatusBar = (TextView)findViewById(R.id.textStatusBar);
		// Peltania.lastStatus is read once here, so the status text shows the value at creation
		// and is not refreshed on resume.
		textStatusBar.setText(Peltania.lastStatus);
	}

	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		super.onResume();
		// bindButtons is given the label "Options" before this screen's own controls are bound.
		bindButtons("Options");
		
		// The order matters: views must be found before loadData uses them, and loadData runs
		// before addEventListeners so that on the first resume, setChecked with the stored values
		// neither saves anything nor opens a confirmation dialog.
		bindControls();
		loadData();
		addEventListeners();
	}

	private void loadData() {
		// Each box mirrors its stored preference, so the keys here must match the ones the
		// listeners save under.
		cbNotificationTone.setChecked(Peltania.getInstance().getBoolPref(
				"tone"));
		cbNotificationVibrate.setChecked(Peltania.getInstance().getBoolPref(
				"vibrate"));
		cbRequireLogin.setChecked(Peltania.getInstance().getBoolPref(
				"req_login"));
		cbShowExpiredMessages.setChecked(Peltania.getInstance().getBoolPref(
				"show_exp_msg"));
		cbConfirmationTexting.setChecked(Peltania.getInstance().getBoolPref(
				"confirm_texting"));
		cbShowPTStatusBar.setChecked(Peltania.getInstance().getBoolPref(
				"show_status"));
	}

	private void addEventListeners() {
		cbNotificationTone
				.setOnCheckedChangeListener(notificationToneCBListener);
		cbNotificationVibrate
				.setOnCheckedChangeListener(notificationVibrateCBListener);
		cbRequireLogin.setOnCheckedChangeListener(requireLoginCBListener);
		cbShowExpiredMessages
				.setOnCheckedChangeListener(showExpiredMessagesCBListener);
		cbConfirmationTexting
				.setOnCheckedChangeListener(confirmationTextingCBListener);
		cbShowPTStatusBar.setOnCheckedChangeListener(showStatusBarCBListener);

		btnDone.setOnClickListener(btnDoneOnClick);
	}

	private void bindControls() {
		cbNotificationTone = (CheckBox) findViewById(R.id.cbNotificationTone);
		cbNotificationVibrate = (CheckBox) findViewById(R.id.cbNotificationVibrate);
		cbRequireLogin = (CheckBox) findViewById(R.id.cbRequireLogin);
		cbShowExpiredMessages = (CheckBox) findViewById(R.id.cbShowExpiredMessages);
		cbConfirmationTexting = (CheckBox) findViewById(R.id.cbConfirmationTexting);
		cbShowPTStatusBar = (CheckBox) findViewById(R.id.cbShowPTStatusBar);
		
		btnDone = (Button) findViewById(R.id.btnDone);
		
		// The lock image gets its listener here rather than in addEventListeners.
		lockImage = (ImageView) findViewById(R.id.imageView2);
		
		lockImage.setOnClickListener(lockImageOnClick);
	}

	private OnClickListener btnDoneOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {

			Settings.this.finish();
		}
	};

	private OnCheckedChangeListener confirmationTextingCBListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// This box never saves directly; confirmText decides whether and when the preference
			// is written.
			confirmText(isChecked);
		}
	};
	
	private OnCheckedChangeListener showStatusBarCBListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// This box and the tone, vibrate and login boxes below write their value at once, with
			// no confirmation.
			Peltania.getInstance().saveBoolPref("show_status", isChecked);
		}
	};

	private OnCheckedChangeListener notificationToneCBListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Peltania.getInstance().saveBoolPref("tone", isChecked);
		}
	};

	private OnCheckedChangeListener notificationVibrateCBListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Peltania.getInstance().saveBoolPref("vibrate", isChecked);
		}
	};

	private OnCheckedChangeListener requireLoginCBListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Peltania.getInstance().saveBoolPref("req_login", isChecked);
		}
	};

	private OnCheckedChangeListener showExpiredMessagesCBListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Both ticking and unticking go through a dialog, each with its own message.
			confirmExpiredChange(isChecked);
		}
	};
	
	// Cycles the lock image through its colours on each tap
	private OnClickListener lockImageOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			
			// Each case shows one colour and advances imageTag, and case 7 shows white and wraps
			// to 0. Example: eight taps from the start show blue, green, magenta, yellow, pink,
			// dull_gn, turquoise and white, and the ninth shows blue again.
			switch(imageTag){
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

	private void confirmExpiredChange(boolean isChecked) {
		// The preference is written only when "Change" is pressed; "Cancel" writes nothing and
		// turns the box back.
		if (isChecked) {

			// builder and dialog are reassigned on every call, so each new dialog replaces the
			// references to the previous one.
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.show_expired_messages_instruction)
					.setTitle("Confirm");

			builder.setPositiveButton("Change",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// isChecked is true on this branch, so Change stores that expired
							// messages are shown.
							Peltania.getInstance().saveBoolPref("show_exp_msg",
									isChecked);
						}
					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel passes true here, so the box is turned back to unchecked.
							restoreShowExpiredMessages(isChecked);
						}
					});

			dialog = builder.create();
			dialog.show();
		} else {

			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.hide_expired_messages_instruction)
					.setTitle("Confirm");

			builder.setPositiveButton("Change",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Hiding stores false and then removes expired chat messages, so
							// pressing Change here deletes data as well as changing the setting.
							Peltania.getInstance().saveBoolPref("show_exp_msg",
									isChecked);
							ChatMessage.deleteExpired();

						}
					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							restoreShowExpiredMessages(isChecked);
						}
					});

			dialog = builder.create();
			dialog.show();

		}
	}
	
	// Turns the box back to the stored setting without asking again
	private void restoreShowExpiredMessages(boolean isChecked) {
		// Example: the user ticks the box (isChecked true) and presses Cancel; setChecked(false)
		// then runs while no listener is attached, so confirmExpiredChange is not entered again,
		// and the listener is restored afterwards.
		cbShowExpiredMessages.setOnCheckedChangeListener(null);
		cbShowExpiredMessages.setChecked(!isChecked);
		cbShowExpiredMessages.setOnCheckedChangeListener(showExpiredMessagesCBListener);
	}

	protected void confirmText(boolean isChecked) {
		if (isChecked) {

			builder = new AlertDialog.Builder(this);
			// Only a positive button is set, so leaving the dialog any other way, such as with
			// back or an outside touch, counts as cancelling.
			builder.setMessage("By turning on Confirmation Texting you will have a prompt that prevents you from ever Privatexting the wrong Contact").setTitle("Confirm");

			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Peltania.getInstance().saveBoolPref("confirm_texting",
									true);
						}
					});
			// Closed without OK, the stored value stays off and so does the box.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Unchecking the box fires confirmationTextingCBListener with false, which
					// takes the else branch below and saves false again.
					cbConfirmationTexting.setChecked(false);
				}
			});
			dialog = builder.create();
			dialog.show();
		} else {
			// Turning the option off needs no confirmation and is saved at once.
			Peltania.getInstance().saveBoolPref("confirm_texting",
					false);

		}

	}

}
