/*
 * Base activity shared by the app's screens. It wires the header buttons that move between the
 * contact list, conversations, options and login screens, shows a status line, and hides the
 * button bar while the soft keyboard takes up the window. Each onResume stops the app's transition
 * timer and checks Play Services. It then fetches a GCM token in the background when the stored
 * one is missing or was saved under another app version, and registers a receiver for contact,
 * status, chat, resend and delete broadcasts, which onPause unregisters. Subclasses must set a
 * layout containing activityRoot before onResume and should call bindButtons once that layout is
 * set.
 */
package com.peltania.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.Contact;
import com.peltania.app.model.Conversation;
import com.peltania.app.service.PTService;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Presence;

/**
 * Subclasses override notifyUI to react to the delete broadcast, and ContactList and
 * SingleConversation are refreshed directly on new chat messages.
 */
public abstract class PeltaNiaBaseActivity extends Activity {

	protected ImageButton btnConvos;
	private ImageButton btnContacts;
	private ImageButton btnOptions;
	private ImageButton btnLogout;
	private LinearLayout headerBlack;

	public static List<Integer> deletedPicIds;
	protected TextView textStatusBar;

	/**
	 * Kept so that updateStatusBar() with no argument can apply the last message again.
	 */
	public String lastStatus = "";

	/**
	 * Intent reused by every navigation method; each overwrites it just before startActivity.
	 */
	private Intent i;

	// gcm
	GoogleCloudMessaging gcm;
	/**
	 * Passed to InstanceID.getToken as the sender when a registration token is requested.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	String regid;

	private static final String LOG = "peltaniaBaseActivity";

	protected AlertDialog.Builder builder;
	/**
	 * Holds the most recently created dialog; logout, showMessage and the resend prompt each
	 * overwrite it.
	 */
	protected AlertDialog dialog;

	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Request code handed to the Play Services error dialog shown by checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Created on the first onResume and reused, so the same instance is registered on resume and
	 * unregistered on pause.
	 */
	private CommonUpdateReceiver commonUpdateReceiver;

	/**
	 * Built once in onCreate and shared by both blink methods, so both buttons pulse the same way.
	 */
	protected AlphaAnimation blinkanimation = null;

	/**
	 * Application context set in onCreate; the stored-registration lookup and the background token
	 * task use it.
	 */
	private Context context = null;

	// OnClickListener

	private OnClickListener btnContactsOnClick = new OnClickListener() {
		// Finishes this screen before starting ContactList and records the current component in
		// Peltania.lastActivity; the no-animation flag plus overridePendingTransition(0, 0) in
		// onStart make the switch show no transition.
		public void onClick(View v) {
			PeltaNiaBaseActivity.this.finish();
			i = new Intent(PeltaNiaBaseActivity.this, ContactList.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Peltania.lastActivity = PeltaNiaBaseActivity.this
					.getIntent().getComponent().toString();
			startActivity(i);
		}
	};

	private OnClickListener btnConvosOnClick = new OnClickListener() {
		public void onClick(View v) {
			startConvosActivity();
		}
	};

	private OnClickListener btnOptionsOnClick = new OnClickListener() {
		public void onClick(View v) {
			// Same pattern as the contacts button, but opens Options.
			PeltaNiaBaseActivity.this.finish();
			i = new Intent(PeltaNiaBaseActivity.this, Options.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Peltania.lastActivity = PeltaNiaBaseActivity.this
					.getIntent().getComponent().toString();
			startActivity(i);
		}
	};

	private OnClickListener btnLogoutOnClick = new OnClickListener() {

		public void onClick(View v) {
			logout();
		}

	};

	/**
	 *  UI state actions
	 *
	 *  We should always show the button bar, except when a soft
	 *  keyboard is showing.  We should only hide the button bar
	 *  when a soft keyboard is showing.
	 *  So, we detect when the soft keyboard shows and hide the
	 *  button bar.  When it goes away, we reveal it again.
	 *
	 */
	private View activityRootView;
	/**
	 * Runs on every layout pass and treats a gap of more than 100 px between the window root and
	 * activityRootView as a keyboard: for example 1920 - 1100 = 820 hides the bar, and 1920 - 1920
	 * = 0 shows it.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			int heightDiff =
					activityRootView.getRootView().getHeight() -
					activityRootView.getHeight();
			if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
				hideButtonBar();
			} else {
				showButtonBar();
			}
		}
	};

	/**
	 * Lowercases letters and drops characters that are not allowed in a username.
	 */
	protected final InputFilter usernameFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// keepOriginal stays true only when every character is allowed and already lowercase;
			// returning null then tells the framework to accept the input as typed.
			boolean keepOriginal = true;
			StringBuilder sb = new StringBuilder(end - start);
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (Contact.isCharAllowed(c)) {
					// Uppercase letters are kept but lowercased, so "Ab" comes out as "ab"; any
					// character Contact.isCharAllowed rejects is dropped.
					if (Character.isUpperCase(c)) {
						c = Character.toLowerCase(c);
						keepOriginal = false;
					}
					sb.append(c);
				} else {
					keepOriginal = false;
				}
			}
			if (keepOriginal) {
				return null;
			}
			// Copies spans from the source range that has the output's length onto the new text,
			// so span-carrying input such as IME composing text still carries spans.
			if (source instanceof Spanned) {
				SpannableString sp = new SpannableString(sb);
				TextUtils.copySpansFrom((Spanned) source, start, start + sb.length(), null, sp, 0);
				return sp;
			}
			return sb;
		}
	};

	/**
	 * Shows the "No Internet" dialog itself when offline, so callers only need to stop when it
	 * returns false.
	 */
	protected boolean haveInternet() {
		if (Peltania.getInstance().isNetworkAvailable()) {
			return true;
		}
		showMessage("No Internet", "No Internet Service. Please wait a moment and try again.");
		return false;
	}

	/**
	 * Acts only on an EditText; null or any other view leaves the keyboard as it is.
	 */
	protected void hideKeyboard(View v) {
		if (v != null) {
			if (v instanceof EditText) {
				InputMethodManager imm =
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	/**
	 *
	 * Constrain the orientation to the current orientation
	 * so that the activity doesn't change orientation if
	 * the user rotates the device.
	 *
	 */
	protected void lockScreenOrientation() {
		// Any orientation other than portrait, such as landscape or undefined, is locked as
		// landscape.
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	protected void unlockScreenOrientation() {
		// SENSOR hands orientation back to the device sensor, undoing lockScreenOrientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	protected void showButtonBar() {
		// headerBlack is null until bindButtons runs, so before that both show and hide do
		// nothing.
		if (headerBlack != null) {
			Log.d(LOG, "showButtonBar()");
			headerBlack.setVisibility(View.VISIBLE);
		}
	}

	protected void hideButtonBar() {
		Log.d(LOG, "hideButtonBar()");
		if (headerBlack != null) {
			headerBlack.setVisibility(View.GONE);
		}
	}


	/**
	 * Stores the message in both this activity and the app-wide Peltania.lastStatus before
	 * touching the view. Any exception is swallowed, for example when bindButtons has not run yet
	 * or the message is null. The bar is never made visible here; it is hidden unless the message
	 * is "Connecting..." or the show_status preference is true.
	 */
	public void updateStatusBar(String message) {
		Log.d(LOG, "updateStatusBar() --> message = " + message);
		lastStatus = message;
		Peltania.lastStatus = message;
		try {
			textStatusBar.setText(message);
			if (message.equals("Connecting...")) {
				return;
			}
			if (Peltania.getInstance().getBoolPref("show_status")) {
				return;
			}
			textStatusBar.setVisibility(View.GONE);
		} catch (Exception e) {
		    return;
		}
	}


	public void updateStatusBar() {
		updateStatusBar(lastStatus);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (commonUpdateReceiver != null) {
			Log.d(LOG, "unregisterReceiver");
			unregisterReceiver(commonUpdateReceiver);
		}

        /**
         * Starts the activity transition timer when the app pauses,
         * unless the user is only going to the camera.
         */
        if (Peltania.goingToCamera != true) {
			((Peltania) getApplication()).startActivityTransitionTimer();
        }

	}

	/**
	 * Subclasses should override this
	 */
	public void notifyUI() {
		// Do nothing
    }

	/**
	 * Must run after the subclass sets its layout, since every view comes from findViewById.
	 * sourceActivity ("ContactList", "Convos" or "Options") selects which button shows its "on"
	 * icon. It also sets headerBlack, which the keyboard detection toggles.
	 */
	protected void bindButtons(String sourceActivity) {

		headerBlack = (LinearLayout)findViewById(R.id.headerBlack);
		btnContacts = (ImageButton)findViewById(R.id.btnContacts);
		btnConvos = (ImageButton)findViewById(R.id.btnConvos);
		btnOptions = (ImageButton)findViewById(R.id.btnOptions);
		textStatusBar = (TextView)findViewById(R.id.textStatusBar);

		btnContacts.setOnClickListener(btnContactsOnClick);
        if (sourceActivity.equals("ContactList")) {
        	btnContacts.setImageResource(R.drawable.contacts_on);
        }

		btnConvos.setOnClickListener(btnConvosOnClick);
		btnOptions.setOnClickListener(btnOptionsOnClick);
        if (sourceActivity.equals("Convos")) {
        	btnConvos.setImageResource(R.drawable.convos_on);
        }
        if (sourceActivity.equals("Options")) {
    	    btnOptions.setImageResource(R.drawable.options_on);
        }
        // The status bar starts hidden unless the show_status preference is true.
        if (Peltania.getInstance().getBoolPref("show_status") == false) {
            textStatusBar.setVisibility(View.GONE);
        }

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
        context = getApplicationContext();

        // Sets up the blinking notification
		if (blinkanimation == null) {
			// Fades alpha from 1.0 to 0.5 over 500 ms and reverses on each repeat, so the icon
			// pulses for Peltania.BLINK_REPEAT_AMOUNT repeats.
			blinkanimation = new AlphaAnimation(1.0f, 0.5f);
			blinkanimation.setDuration(500);
			blinkanimation.setInterpolator(new LinearInterpolator());
			blinkanimation.setRepeatCount(Peltania.BLINK_REPEAT_AMOUNT);
			blinkanimation.setRepeatMode(Animation.REVERSE);
		}


    }


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent() calls, such as the component recorded in Peltania.lastActivity, see
		// the newest intent.
		setIntent(intent);
	}


	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		super.onResume();
		Peltania myApp = (Peltania) this.getApplication();
		// The service is bound again only when the app returns from the background.
		if (myApp.wasInBackground) {
			myApp.doBindService();
		}
		myApp.stopActivityTransitionTimer();

        /**
         * Resetting GlobalVar in onResume(), so that if
         * user presses Camera, followed by the default
         * behavior (swipe screen to reveal Camera button),
         * that behavior Works As Expected[tm].
         */
		Peltania.goingToCamera = false;

		// Check device for Play Services APK.
		if (checkPlayServices()) {
			// A registration is requested only when getRegistrationId returns an empty string,
			// meaning nothing is stored or it was stored under another app version.
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			if (regid.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.d(LOG, "No valid Google Play Services APK found.");
		}
		if (Peltania.getInstance().getService()!=null) {
			Peltania.getInstance().getService().clearAllNotifications();
		}

		if (commonUpdateReceiver == null) {
			commonUpdateReceiver = new CommonUpdateReceiver();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ContactUpdates");
		intentFilter.addAction("UpdateStatusBar");
		intentFilter.addAction("NewChatMessage");
		intentFilter.addAction("peltania.action.resend");
		intentFilter.addAction("peltania.action.delete");
		// Registered on every resume and unregistered in onPause; CommonUpdateReceiver handles all
		// five actions.
		registerReceiver(commonUpdateReceiver, intentFilter);


		activityRootView = findViewById(R.id.activityRoot);
		// activityRoot must exist in the subclass layout, or the getViewTreeObserver call throws.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG, "onStart()");
		// Zero enter and exit animations suppress the transition when a screen starts.
		overridePendingTransition(0, 0);
	}

	/**
	 * Opens SingleConversation with the contact under CONVERSATIONWITH after finishing this
	 * screen.
	 */
	protected void startConvosActivity(Contact c) {
		PeltaNiaBaseActivity.this.finish();
		i = new Intent(PeltaNiaBaseActivity.this, SingleConversation.class);
		i.putExtra("CONVERSATIONWITH", c);
		Peltania.lastActivity = PeltaNiaBaseActivity.this.getIntent().getComponent().toString();
		startActivity(i);
	}

	protected void startConvosActivity() {
		PeltaNiaBaseActivity.this.finish();
		i = new Intent(PeltaNiaBaseActivity.this, Conversations.class);
		Peltania.lastActivity = PeltaNiaBaseActivity.this.getIntent().getComponent().toString();
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	/**
	 * On confirmation it clears conversations, disconnects with an unavailable presence, sets
	 * req_login and opens Login. A not-connected exception is only printed, so logout still
	 * finishes. Cancel just closes the dialog.
	 */
	protected void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to log out?").setTitle("Confirm");
		builder.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Conversation.clearAll();
				Presence p = new Presence(Presence.Type.unavailable);
				p.setStatus("unavailable");
	  			try {
					Peltania.getInstance().getService().connection.disconnect(p);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
				Peltania.getInstance().saveBoolPref("req_login", true);
				PeltaNiaBaseActivity.this.finish();
				i = new Intent(PeltaNiaBaseActivity.this, Login.class);
				Peltania.lastActivity = PeltaNiaBaseActivity.this.getIntent().getComponent().toString();
				startActivity(i);

			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		dialog = builder.create();
		dialog.show();
	}

    public void finish() {
        super.finish();
    }

    public void showMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener makes OK simply dismiss the dialog.
		builder.setPositiveButton("OK",	null);
		dialog = builder.create();
		dialog.show();
    }

    /**
     * Pulses the button and switches it to its "on" icon; does nothing before bindButtons has set
     * btnConvos.
     */
    private void blinkConvosButton() {
		if (btnConvos != null) {
			btnConvos.startAnimation(blinkanimation);
			btnConvos.setImageResource(R.drawable.convos_on);
		}
    }

    public void blinkContactsButton() {
		if (btnContacts != null) {
			btnContacts.startAnimation(blinkanimation);
			btnContacts.setImageResource(R.drawable.contacts_on);
		}
	}

    /**
     * Returns true only on SUCCESS. A recoverable error shows the resolution dialog and returns
     * false; an unrecoverable one logs and finishes the activity, also returning false.
     */
    private boolean checkPlayServices() {
    	boolean playServicesAvailable = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	GooglePlayServicesUtil.getErrorString(resultCode);
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(LOG, "This device is not supported.");
                finish();
            }
        } else {
            playServicesAvailable = true;
        }
        return playServicesAvailable;
    }


    /**
     * Returns "" when no id is stored or when the stored app_version differs from the current
     * versionCode. For example, stored version 3 with current version 4 gives "", and onResume
     * then registers again. If reading a preference throws, a default ("" or 0) is saved and used
     * instead.
     */
    private String getRegistrationId(Context context) {
    	String registrationId = "";
    	try {
    	   	registrationId = Peltania.getInstance().getPref("gcm_reg_id");
    	} catch (Exception e) {
    		Peltania.getInstance().savePref("gcm_reg_id", registrationId);
    	}
        if (registrationId == null) {
            Log.i(LOG, "Registration not found.");
            registrationId = "";
        } else {
        	// Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
        	int registeredVersion = 0;
        	try {
        		registeredVersion = Peltania.getInstance().getIntPref("app_version");
        	} catch (Exception e) {
        		Peltania.getInstance().saveIntPref("app_version", registeredVersion);
        	}
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                Log.i(LOG, "App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /*
	 * Gets a GCM registration token and stores it
	 */
	private void registerInBackground() {
	    // Fetches the token off the main thread and stores it together with the current version,
	    // so the next getRegistrationId accepts it. An IOException only sets the returned message
	    // and nothing is stored, so a later resume tries again.
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
					InstanceID instanceID = InstanceID.getInstance(context);
					String token = instanceID.getToken(SENDER_ID,
						    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
					regid = token;
	                msg = "Device registered, registration ID=" + regid;
	                Log.d(LOG, msg);
	                storeRegistrationId(context, regid);
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	    }.execute(null, null, null);
	}

	/**
	 * Writes the pair that getRegistrationId reads back: gcm_reg_id and app_version.
	 */
	private void storeRegistrationId(Context context, String regId) {
	    int appVersion = getAppVersion(context);
	    Log.i(LOG, "Saving regId on app version " + appVersion);
	    Peltania.getInstance().savePref("gcm_reg_id", regId);
	    Peltania.getInstance().saveIntPref("app_version", appVersion);
	}

	/**
	 * Only hides; passing true leaves the current visibility unchanged.
	 */
	public void setStatusBarVisible(boolean visible) {
		TextView statusBar = (TextView)findViewById(R.id.textStatusBar);

		if( visible != true ) {
			statusBar.setVisibility(View.GONE);
		}

	}

	/*
	 * Blink icon based on intent actions
	 */
	private class CommonUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String lAction = intent.getAction();

			Log.d(LOG, "CommonUpdateReceiver.onReceive : " + lAction);

			if (lAction.equals("ContactUpdates")) {
				blinkContactsButton();
			} else if (lAction.equals("UpdateStatusBar")) {
				if (intent.hasExtra("MESSAGE")) {
					String msg = intent.getStringExtra("MESSAGE");
					updateStatusBar(msg);
				}
			} else if (lAction.equals("NewChatMessage")) {
				// The flag is cleared after blinking, so each new-message flag produces one blink.
				if (Peltania.hasNewChatMessage) {
					blinkConvosButton();
					Peltania.hasNewChatMessage = false;
				}
				// Refreshes the open screen directly when the receiving context is a ContactList
				// or SingleConversation.
				if (context instanceof ContactList) {
					((ContactList )context).updateContacts();
				}
				if (context instanceof SingleConversation) {
					((SingleConversation) context).displayCurrentConversation();
				}
			} else if(lAction.equals("peltania.action.resend")) {
				// Prompts only while PTService.isAccepted is false, offering to delete the contact
				// or send the request again.
				if (!PTService.isAccepted){
					final Contact lContact = (Contact) intent.getSerializableExtra("contact");
					AlertDialog.Builder builder = new AlertDialog.Builder(PeltaNiaBaseActivity.this);
					builder.setMessage("Oops, contact request for " + lContact.getDisplayName()+ " not successfull");
					builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int id) {
					    	 dialog.cancel();
					    	 if(lContact != null){
					    		 lContact.delete();
					    	 }

					     }
					});

					builder.setNegativeButton("Resend", new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int id) {
					        // Sends the roster request again under the local part of the JID:
					        // "alice@host" becomes "alice", in group "Public" with
					        // AddContact.LIFE_SPAN. Errors are printed and the dialog is dismissed
					        // either way.
					        String name = lContact.getDisplayName();
				    		String yourName = Peltania.getInstance().getDisplayName();
				    		String[] groups = {"Public"};
				    		String lJID = lContact.getJID();
				    		if (lJID.contains("@")) {
				    			lJID = lJID.split("@")[0];
				    		}
				    		try {
								PTAPI.getInstance().addContactToRoster(lJID, name, groups, yourName, AddContact.LIFE_SPAN);
							} catch (SmackException | IOException e) {
								e.printStackTrace();
							}
					    	 dialog.dismiss();
						}
					});

					dialog = builder.create();
					dialog.show();
				}
			} else if (lAction.equals("peltania.action.delete")) {
				// Hands delete broadcasts to notifyUI, which does nothing unless a subclass
				// overrides it.
				notifyUI();
			}
		}

	}

}
