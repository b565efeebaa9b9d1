/*
 * Runs first-time registration as a sequence of forms in a ViewFlipper: username, then password
 * and e-mail, then display name, then phone number, each advanced by its button handler through
 * showNext. While the user types a username, a TextWatcher starts an asynchronous availability
 * check whose result is stored in userVerified, and the username step only advances when that
 * status is available. The last button calls register(), which saves every field through Peltania
 * on a background thread, gets a jid from the web API, registers and logs in on the XMPP server,
 * then posts to a main-thread Handler that opens the contact list or starts another attempt.
 * Separately, onCreate checks Play Services and registers for GCM when no stored registration id
 * matches the current app version.
 */
package com.peltania.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.Contact;
import com.peltania.app.model.enums.UsernameStatus;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;

/**
 * Registration screen shown on first run. Walks the user through username,
 * password / e-mail, display name and phone number forms, then registers
 * with the web server and the XMPP server.
 */
public class FirstTimeRun extends Activity
{
			protected AlertDialog.Builder builder;
			protected AlertDialog        dialog;
			/**
			 * Outcome of the latest register() attempt, written by the worker thread just before
			 * it posts to handler and read in handleMessage.
			 */
			private Boolean        success;
			private EditText       editUsername;
			private EditText       editPassword;
			private EditText       editEMailAddress;
			private EditText       editEMailAddressConfirm;
			private EditText       editPasswordConfirm;
			private EditText       editDisplayName;
			private EditText       editPhone;
			private Button         btnRegister;
			private Button         btnRegister2;
			private Button         btnRegister3;
			private Button         btnRegisUsername0;
			private TextView 		tvUsernameFeed;
			private TextView 		tvUsernameInfo;
			private ProgressDialog progress;
			private ViewFlipper    vf;
			private ProgressBar    pbUsername;
			/**
			 * Current username check result: reset by the watcher on each edit, set by
			 * checkUsernameAvailability when a check finishes, read by the username Next button,
			 * and kept across recreation via the saved instance state.
			 */
			private UsernameStatus userVerified = UsernameStatus.PT_USERNAME_NOT_CHECKED;

			
			/**
			 * only use for longer messages
			 */
			public void showMessage(String aTitle,String aMsg){
				// The builder and dialog are kept in fields, so each call replaces the references
				// to the previous dialog.
				builder = new AlertDialog.Builder(this);
				builder.setTitle(aTitle);
				builder.setMessage(aMsg);
				builder.setPositiveButton("OK", null);
				dialog = builder.create();
				dialog.show();
			}
			
			public void showMessage(String aMsg){
				// Uses the application context from Peltania rather than the activity, so the
				// toast does not depend on this activity's window.
				final Toast toast = Toast.makeText(Peltania.getContext(), aMsg, Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER, 0, 0);
	            toast.show();
			}
	
	/**
	 * Sender id handed to gcm.register in registerInBackground.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	GoogleCloudMessaging gcm;
	  Context context;
	 
	  String regid;
	 
	  public static final String PROPERTY_REG_ID = "registration_id";
	  private static final String PROPERTY_APP_VERSION = "appVersion";
	  
	  /**
	   * Request code passed to the Play Services error dialog in checkPlayServices.
	   */
	  private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	  
	  private static final String LOG = "FirstTimeRun";
	  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		
		Log.d(LOG,"onCreate()");

		// FLAG_SECURE stops screenshots and hides this window's contents in the recent-apps view
		// while passwords and e-mail are typed.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		
		// Check device for Play Services APK.
		if (checkPlayServices()) {
		        gcm = GoogleCloudMessaging.getInstance(this);
		        // Returns an empty string when nothing is stored or when the stored id belongs to
		        // another app version, and only then is a new GCM registration started.
		        regid = getRegistrationId(context);
		 
		        if (regid.isEmpty()) {
		            registerInBackground();
		        }
		    } else {
		        Log.d(LOG, "No valid Google Play Services APK found.");
		    }
		
		
		setContentView(R.layout.first_time_run);
		// vf must be looked up after setContentView; showNext uses it to move between the form
		// steps.
		vf = ((ViewFlipper) findViewById(R.id.view_flipper));
	}
	
	
	@Override
	public void onResume()
	{
		Log.d(LOG, "onResume");
		super.onResume();
		// Views and listeners are bound on each resume, which runs after onRestoreInstanceState,
		// so the restored userVerified is reflected in the feedback shown at the end of
		// bindFormButtons.
		bindFormButtons();		
	}
	
	
	@Override	
	protected void onSaveInstanceState(Bundle outState)
	{
		// The enum is put in as a Serializable and cast back to UsernameStatus in
		// onRestoreInstanceState.
		outState.putSerializable("STATE_USERNAME", userVerified);
		super.onSaveInstanceState(outState);
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{ 
	    super.onRestoreInstanceState(savedInstanceState);
		userVerified = (UsernameStatus) savedInstanceState.get("STATE_USERNAME");
	}


	private void bindFormButtons()
	{
		Log.d(LOG, "bindFormButtons()");
		// Username form
		btnRegisUsername0 = (Button) findViewById(R.id.btnRegisUsername0);
		btnRegisUsername0.setOnClickListener(btnNextUsernameOnclick);
		editUsername = (EditText) findViewById(R.id.et_username);
		tvUsernameFeed = (TextView) findViewById(R.id.tv_username_feedback);
		tvUsernameInfo = (TextView) findViewById(R.id.tv_username_information);
		pbUsername = (ProgressBar) findViewById(R.id.pb_username_check);
		
		// Placeholder text only; showFeedUsername below overwrites it.
		tvUsernameFeed.setText(String.format(getString(R.string.lbl_checking),getString(R.string.lbl_username)));
		tvUsernameInfo.setText(String.format(getString(R.string.lbl_username_info),getString(R.string.lbl_username_character_allowed), Peltania.MIN_USERNAME_LENGTH));
		
		editUsername.addTextChangedListener(usernameWatcher);
		// setFilters replaces the field's whole filter array, so usernameFilter becomes its only
		// filter.
		editUsername.setFilters(new InputFilter[] {usernameFilter});
		// First resets the feedback to the unchecked state; the call at the end of this method
		// then shows the status held in userVerified.
		showFeedUsername(UsernameStatus.PT_USERNAME_NOT_CHECKED);
		
		// Password form
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(btnNextOnClick);
		editPassword = (EditText) findViewById(R.id.editPassword);
		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				// Enter key events and the IME Done action both submit this step; returning false
				// lets the editor's default handling continue.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
						actionId == EditorInfo.IME_ACTION_DONE)
				{
					btnRegister.performClick();
				}
				return false;
			}
		});
		editPasswordConfirm = (EditText) findViewById(R.id.editPasswordConfirm);
		editEMailAddress = (EditText) findViewById(R.id.editEMailAddress);
		editEMailAddressConfirm = (EditText) findViewById(R.id.editEMailAddressConfirm);

		// Display Name form
		btnRegister2 = (Button) findViewById(R.id.btnRegister2);
		btnRegister2.setOnClickListener(btnNext2OnClick);
		editDisplayName = (EditText) findViewById(R.id.editDisplayName);
		editDisplayName.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
						actionId == EditorInfo.IME_ACTION_DONE)
				{
					btnRegister2.performClick();
				}
				return false;
			}
		});

		// Phone # form
		btnRegister3 = (Button) findViewById(R.id.btnRegister3);
		btnRegister3.setOnClickListener(btnRegister3OnClick);
		editPhone = (EditText) findViewById(R.id.editPhone);
		editPhone.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
					actionId == EditorInfo.IME_ACTION_DONE)
				{
					btnRegister3.performClick();
				}
				return false;
			}
		});

		// Starts on the e-mail field with the soft keyboard forced visible.
		if (editEMailAddress.requestFocus()) {
		getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		showFeedUsername(userVerified);
		
	}
	
	private void showFeedUsername(UsernameStatus status){
		// Maps a status to feedback text and visibility: CHECKING shows the spinner and text,
		// AVAILABLE and NOT_AVAILABLE show only the text, and any other status sets the
		// not-checked text but hides both.
		switch (status){
			case PT_USERNAME_CHECKING:
				tvUsernameFeed.setText(String.format(getString(R.string.lbl_username_checking),
							editUsername.getText().toString()));
				showFeedComponents(View.VISIBLE,View.VISIBLE);
				break;
			case PT_USERNAME_AVAILABLE:
				tvUsernameFeed.setText(getString(R.string.lbl_username_available));
				showFeedComponents(View.GONE,View.VISIBLE);
				break;
			case PT_USERNAME_NOT_AVAILABLE:
				tvUsernameFeed.setText(getString(R.string.lbl_username_not_available));
				showFeedComponents(View.GONE,View.VISIBLE);
				break;
			default: 
				tvUsernameFeed.setText(getString(R.string.lbl_username_not_checked));
				showFeedComponents(View.GONE,View.GONE);
				break;
		}
	}

	/**
	 * Both arguments are View visibility constants such as VISIBLE or GONE.
	 */
	private void showFeedComponents(int progressbar, int feed){
		pbUsername.setVisibility(progressbar);
		tvUsernameFeed.setVisibility(feed);
	}
	
	private void showNext() {
		vf.setInAnimation(this, R.anim.push_right_in);
		vf.setOutAnimation(this,R.anim.push_right_out);
		// Moves to the next child of the flipper, so the order of children in the layout decides
		// the order of the steps.
		vf.showNext();
	}

	/**
	 * Built as a field while the activity is constructed on the main thread, so handleMessage runs
	 * there and may touch the UI. On failure it calls register() again, which starts a new attempt
	 * if the network is available and otherwise shows the no-internet dialog.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			Log.d("FirstTimeRun", "register() --> handleMessage");
			Log.d("FirstTimeRun", "register() --> success == "
					+ String.valueOf(success));
			// progress is assigned before the worker thread starts in register(), so it is set
			// when this message arrives.
			progress.dismiss();
			if (success)
			{
				loadContactList();
			} else
			{
				register();
			}
		}
	};

	private View.OnClickListener btnNextUsernameOnclick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Both the length and the availability status must pass. For example, with
			// MIN_USERNAME_LENGTH of 4, "abc" shows the length toast and stays on this step even
			// when userVerified is AVAILABLE; when the status is NOT_CHECKED a second toast is
			// also shown.
			String username = editUsername.getText().toString().trim();
			Boolean minLengthOkUsername = false;

			if (username.length() < Peltania.MIN_USERNAME_LENGTH){
				String translatedMessage = getString(R.string.lbl_username_min_length);
				showMessage(String.format(translatedMessage, Peltania.MIN_USERNAME_LENGTH));
			}else{
				minLengthOkUsername = true;
			}
			
			boolean goToNext = false;
			switch(userVerified){
				case PT_USERNAME_CHECKING:
					goToNext = false;
					showMessage(String.format(getString(R.string.lbl_username_checking),getString(R.string.lbl_username)));
					break;
				case PT_USERNAME_AVAILABLE:
					goToNext = minLengthOkUsername ? true : false;
					break;
				case PT_USERNAME_NOT_AVAILABLE:
					goToNext = false;
					showMessage(String.format(getString(R.string.lbl_username_try_another)));
					break;
				default: 
					goToNext = false;
					showMessage(String.format(getString(R.string.lbl_username_try_another)));
					break;
			}

			if (goToNext)
			{
				showNext();
			}
		
		}
	};
	
	private View.OnClickListener btnNextOnClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Password minimum length
			if (editPassword.getText().toString().trim().length() < Peltania.MIN_PASS_LENGTH){
				showMessage("Password Must be At Least " + Integer.toString(Peltania.MIN_PASS_LENGTH) + " Characters.");
			}
			// verify email addresses match
			else if (!editEMailAddress.getText().toString().trim().toLowerCase()
					.equals(editEMailAddressConfirm.getText().toString().trim().toLowerCase()))
			{
				showMessage("E-Mail Addresses Don't Match!");
			} 
			// verify password and confirmation match
			else if (!editPassword.getText().toString().equals(editPasswordConfirm.getText().toString()))
			{
				showMessage("Passwords Don't Match!");
			}
			
			//otherwise go next
			else
			{
				showNext();
				
				// Moves focus to the display name field and forces the keyboard open for the next
				// step.
				if (editDisplayName.requestFocus())
				{
					getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		}
	};

	private View.OnClickListener btnNext2OnClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// A name of only spaces trims to length 0 and is rejected.
			if (editDisplayName.getText().toString().trim().length() == 0)
			{
				showMessage("Please enter a display name.");
			} 
			
			else
			{
				showNext();
			}
		}
	};

	private View.OnClickListener btnRegister3OnClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			Log.d("FirstTimeRun", "btnRegisterOnClick()");

			Boolean registrationComplete = true;
			if (registrationComplete)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard from the phone field before registration starts and the
				// progress dialog appears.
				imm.hideSoftInputFromWindow(editPhone.getWindowToken(), 0);
				Log.d("FirstTimeRun", "It execute Register?");
				register();
			}

		}
	};

	public void register()
	{
		Log.d("FirstTimeRun", "register()");

		Peltania.getInstance().getService();
		
		Thread registerThread = new Thread()
		{
			@Override
			public void run()
			{
				String jid = "";
				Log.d("FirstTimeRun", "register() --> registerThread");

				// Each field is saved through Peltania before any network call, so the values are
				// stored even when the attempt fails.
				String pwd = editPassword.getText().toString();
				
				Peltania.getInstance().savePWD(pwd);
				
				String email = editEMailAddress.getText().toString();
				Peltania.getInstance().saveEmail(email);
				
				String displayName = editDisplayName.getText().toString();
				Peltania.getInstance().saveDisplayName(displayName);
				
				String phone = editPhone.getText().toString();
				Peltania.getInstance().savePhone(phone);
				
				String username = editUsername.getText().toString();
				Peltania.getInstance().saveUsername(username);
				
				if (Peltania.getInstance().getService() != null)
				{
					try {
						// Any Throwable from the web API leaves jid as the empty string, which
						// sends the attempt down the failure path below.
						jid = PTAPI.getInstance().registerWithWebServer();
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
					// Without a jid from the web API nothing is registered: a failed attempt
					if (jid.isEmpty()) {
						success = false;
						handler.sendEmptyMessage(0);
						// Returning here skips the post at the end of run, so each attempt posts
						// exactly one message to handler.
						return;
					}

					Log.d("FirstTimeRun", "register() --> jid = " + jid);
					Log.d("FirstTimeRun",
							"register() --> Peltania.getInstance().getService() = "
									+ Peltania.getInstance().getService());

					// XMPP registration uses the jid from the web server and the password as
					// typed, without trimming.
					Peltania.getInstance().getService()
							.registerWithXMPPServer(jid, pwd);

					// After registering, log in to keep user online
					try {
						// Login failures are only printed; the attempt is still marked successful
						// below.
						Peltania.getInstance().getService()
								.loginToXMPPServer(jid, pwd);
					} catch (SmackException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					// Create default settings for user
					Peltania.getInstance().createDefaultSettings();
					
					success = true;
					// Persists the registered flag only on the success path.
					Peltania.getInstance().saveBoolPref("registered", true);
					Log.d("FirstTimeRun",
							"register() --> NOT NULL success == " 
					+ String.valueOf(success));
				}
				
				else
				{
					// With no service available the attempt fails without contacting either
					// server.
					success = false;
					Log.d("FirstTimeRun",
							"register() --> NULL success == " 
					+ String.valueOf(success));
				}
				handler.sendEmptyMessage(0);

			}
		};
		
		

		// The worker thread starts only when the network is available, after the progress dialog
		// is shown; otherwise nothing is posted to handler.
		if (Peltania.getInstance().isNetworkAvailable())
		{

			progress = new ProgressDialog(this);
			progress.setTitle("Please wait");
			progress.setMessage("Sending Request...");
			progress.show();
			registerThread.start();
		} else
		{
			showMessage("No Internet", "Not connected to the Internet.");
		}
	}

	public void loadContactList()
	{
		// Finishing before starting ContactList removes this screen from the back stack; the
		// FIRSTTIMERUN extra and Peltania.lastActivity tell the next screen where the user came
		// from.
		finish();
		Intent i = new Intent(this, ContactList.class);
		i.putExtra("FIRSTTIMERUN", true);
		Peltania.lastActivity = this.getIntent().getComponent().toString();
		startActivity(i);
	}

	// GCM initialization
 
		  /**
		   * Check the device to make sure it has the Google Play Services APK. If
		   * it doesn't, display a dialog that allows users to download the APK from
		   * the Google Play Store or enable it in the device's system settings.
		   */
		  private boolean checkPlayServices() {
		    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		    // Returns false on every failure: a recoverable error shows the Play Services
		    // resolution dialog, and an unsupported device finishes the activity.
		    if (resultCode != ConnectionResult.SUCCESS) {
		        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
		            GooglePlayServicesUtil.getErrorString(resultCode);
		        	GooglePlayServicesUtil.getErrorDialog(resultCode, this,
		                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
		            return false;
		        } else {
		            Log.i(LOG, "This device is not supported.");
		            finish();
		        }
		        return false;
		    }
		    return true;
		}
	  
		  /**
		   * Gets the current registration ID for application on GCM service.
		   * <p>
		   * If result is empty, the registration has failed.
		   *
		   * @return registration ID, or empty string if there is no existing
		   *         registration ID.
		   */
		  private String getRegistrationId(Context context) {

			    // If reading the stored id throws, an empty id is saved and kept, so the method
			    // returns an empty string and onCreate requests a new registration.
			    String registrationId = "";
			    
			    try
			    {
			    	registrationId = Peltania.getInstance().getPref("gcm_reg_id");
			    }
			    catch (Exception e)
			    {
			    	Peltania.getInstance().savePref("gcm_reg_id", registrationId);
			    }
			    
			    // A null id means nothing was stored and also yields an empty string.
			    if (registrationId == null) {
			        Log.i(LOG, "Registration not found.");
			        return "";
			    }
			    // Check if app was updated; if so, it must clear the registration ID
			    // since the existing regID is not guaranteed to work with the new
			    // app version.
			    int registeredVersion = 0;
			    
			    try
			    {
			    	// If reading throws, version 0 is saved and used; a stored 0 against a current
			    	// versionCode of, say, 12 returns an empty string and forces re-registration.
			    	registeredVersion = Peltania.getInstance().getIntPref("app_version");
			    }
			    
			    catch (Exception e)
			    {
			    	Peltania.getInstance().saveIntPref("app_version", registeredVersion);
			    }
			    
			    int currentVersion = getAppVersion(context);
			    
			    if (registeredVersion != currentVersion) {
			        Log.i(LOG, "App version changed.");
			        return "";
			    }
			    
			    return registrationId;
			}

		  /**
		   * @return Application's version code from the {@code PackageManager}.
		   */
		  private static int getAppVersion(Context context) {
		    // Reads the versionCode of this app's own package; a missing package is rethrown
		    // unchecked.
		    try {
		        PackageInfo packageInfo = context.getPackageManager()
		                .getPackageInfo(context.getPackageName(), 0);
		        return packageInfo.versionCode;
		    } catch (PackageManager.NameNotFoundException e) {
		        // should never happen
		        throw new RuntimeException("Could not get package name: " + e);
		    }
		}
		  
	  /**
	   * Registers the application with GCM servers asynchronously.
	   * <p>
	   * Stores the registration ID and the app versionCode in the application's
	   * preferences.
	   */
	  private void registerInBackground() {
	        // Runs the blocking gcm.register call off the main thread. gcm is created with the
	        // application context if it is still null. On IOException no id is stored, so the next
	        // onCreate tries again.
	        new AsyncTask<Void, Void, String>() {
	            @Override
	            protected String doInBackground(Void... params) {
	                String msg = "";
	                try {
	                    if (gcm == null) {
	                        gcm = GoogleCloudMessaging.getInstance(context);
	                    }
	                    regid = gcm.register(SENDER_ID);
	                    msg = "Device registered, registration ID=" + regid;
	 
	                    Log.d(LOG, "Device registered");
	                    
	                    // Persist the regID - no need to register again.
	                    storeRegistrationId(context, regid);
	                } catch (IOException ex) {
	                    msg = "Error :" + ex.getMessage();
	                }
	                return msg;
	            }
	        }.execute(null, null, null);
	    }
	 
	    /**
	     * Stores the registration ID and the app versionCode in the application's
	     * preferences.
	     *
	     * @param context application's context.
	     * @param regId registration ID
	     */
	    private void storeRegistrationId(Context context, String regId) {
	        // Pairing the id with the versionCode lets getRegistrationId discard the id after an
	        // app update.
	        int appVersion = getAppVersion(context);
	        Log.i(LOG, "Saving regId on app version " + appVersion);
	        Peltania.getInstance().savePref("gcm_reg_id", regId);
	        Peltania.getInstance().saveIntPref("app_version", appVersion);
	    }
	  
	  /**
	   * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
	   * thread. A task cancelled by the watcher gets onCancelled instead of onPostExecute, so its
	   * stale result never reaches userVerified.
	   */
	  private class checkUsernameAvailability extends AsyncTask<String, String, String>
	  {
		  UsernameStatus us = UsernameStatus.PT_USERNAME_NOT_CHECKED; 
		  
		  protected void onPreExecute() {
				us = UsernameStatus.PT_USERNAME_CHECKING;
				showFeedUsername(us);
		  }
		  
		  protected String doInBackground(String... params) { 
				String username = params[0];
				
				try {
					// Any error from the API reports NOT_CHECKED, which keeps the username step
					// from advancing.
					us = PTAPI.getInstance().serviceCheckAvailUsername(username);
				} catch (Throwable e) {
					e.printStackTrace();
					us = UsernameStatus.PT_USERNAME_NOT_CHECKED;
				}
				return null;
		  }

		 protected void onPostExecute(String result){
			userVerified = us;
			showFeedUsername(us);
		 }
	  }
	  
	  private final InputFilter usernameFilter = new InputFilter() {
			// Handles the characters being inserted. It drops any that Contact.isCharAllowed
			// rejects and lowercases capitals, so typing "Ab#" inserts "ab" and shows a toast;
			// null keeps the input unchanged.
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				
				boolean keepOriginal = true;
	            StringBuilder sb = new StringBuilder(end - start);
	            for (int i = start; i < end; i++) {
	                char c = source.charAt(i);
	                if (Contact.isCharAllowed(c)){ 
	                	if(Character.isUpperCase(c)){
	                		keepOriginal = false;
	                		c = Character.toLowerCase(c);
	                	}
	                    sb.append(c);
	                } else{
	                    keepOriginal = false;
	                }
	            }
	            if (keepOriginal){
	                return null;
	            }
	            else {
	            	showMessage(String.format(getString(R.string.lbl_username_character_should_contain), getString(R.string.lbl_username_character_allowed)));
	                if (source instanceof Spanned) {
	                    SpannableString sp = new SpannableString(sb);
	                    try{
	                    	// Copies spans only over the length of the filtered text. If the copy
	                    	// throws, null is returned, which leaves the unfiltered input in
	                    	// place.
	                    	TextUtils.copySpansFrom((Spanned) source, start, start + sb.length(), null, sp, 0);
	                    } catch (IndexOutOfBoundsException e){
	                    	return null;
	                    }
	                    return sp;
	                } else {
	                    return sb;
	                }
	            }
			}
	 	};
		
		private final TextWatcher usernameWatcher = new TextWatcher() {
			
			// Holds only the latest check. A new task is created for every run because an
			// AsyncTask can execute only once.
			checkUsernameAvailability taskUserCheck = new checkUsernameAvailability();
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit cancels the check in flight and resets the status, so an earlier
				// available result can't stay attached to changed text.
				taskUserCheck.cancel(true);
				userVerified = UsernameStatus.PT_USERNAME_NOT_CHECKED;
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				taskUserCheck.cancel(true);

				// A check starts only when the length reaches MIN_USERNAME_LENGTH and every
				// character is allowed; otherwise the feedback and userVerified drop back to
				// NOT_CHECKED.
				if(s.length() != 0 && s.length() >= Peltania.MIN_USERNAME_LENGTH){
					boolean allowed = true;
					String inputString = s.toString();
					// only check availability if every character is allowed
					for (int i = 0 ; i< inputString.length() && allowed; i++){
						allowed = allowed && Contact.isCharAllowed(inputString.charAt(i));
					}
					if(allowed){
						taskUserCheck = new checkUsernameAvailability();
						taskUserCheck.execute(s.toString());
					}else{
						showFeedUsername(UsernameStatus.PT_USERNAME_NOT_CHECKED);
						userVerified = UsernameStatus.PT_USERNAME_NOT_CHECKED;
					}
				}else{
					showFeedUsername(UsernameStatus.PT_USERNAME_NOT_CHECKED);
					userVerified = UsernameStatus.PT_USERNAME_NOT_CHECKED;
				}
			}
		};
	  
}
