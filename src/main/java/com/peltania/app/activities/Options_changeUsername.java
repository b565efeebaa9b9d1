/*
 * Lets the user choose a new username. Typed characters are filtered down to the allowed lowercase
 * set, availability is checked in the background after each edit, and the change is submitted only
 * when the latest check reported the name available. The text watcher cancels any running check,
 * resets the shared userVerified status and starts a fresh checkUsernameAvailability task; that
 * task writes its result back into userVerified and shows it through showFeedUsername. The submit
 * listener reads the same status to decide whether to call updateUsername, and it closes the
 * activity when the answer is non-empty. onCreate sets the layout, onResume then binds the views
 * and listeners, and the saved instance state carries userVerified across recreation.
 */
package com.peltania.app.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.Contact;
import com.peltania.app.model.enums.UsernameStatus;

public class Options_changeUsername  extends Activity {

	private static final String LOG = "opt_changeUser";

	private TextView	tvTopBar;
	private TextView	tvUsernameLb, tvUsernameInfo;
	private EditText	editUsername;

	private Button		btnChanUsername0;

	private TextView	tvUsernameFeed;
	private ProgressBar pbUsername;
	/**
	 * Holds the availability result of the most recent completed check. It starts as not checked,
	 * is reset on every text change, and gates submission.
	 */
	private UsernameStatus userVerified = UsernameStatus.PT_USERNAME_NOT_CHECKED;

	Context context;

	protected AlertDialog dialog;
	protected AlertDialog.Builder builder;

	/**
	 * Show a new dialog box
	 * @param title title of the dialog box
	 * @param txt text message to show
	 */
	public void showMessage(String title, String txt){
	   
		// Each call creates a new builder and dialog and stores them in the fields, so the fields
		// hold only the most recently shown dialog.
		builder = new AlertDialog.Builder(this);
	    builder.setTitle(title);
        builder.setMessage(txt);
        builder.setPositiveButton("OK", null);
	    dialog = builder.create();
	    dialog.show();
	}
	
	/**
	 * Show a little toast message box in the center of the screen
	 * @param txt text message to show
	 */
	public void showMessage(String txt){
		Toast toast = Toast.makeText(Peltania.getContext(), txt, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context		= getApplicationContext(); 

		Log.d(LOG, "onCreate()");

		// FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); 
		// Uses the first_time_run layout; bindFormButtons looks up its views by id later, in
		// onResume.
		setContentView(R.layout.first_time_run);
	}


	@Override
	public void onResume() {
		Log.d(LOG, "onResume");

		super.onResume();	

		// Views are looked up and listeners attached here rather than in onCreate, so this runs
		// again every time the activity resumes.
		bindFormButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The enum is stored as a Serializable so that onRestoreInstanceState can cast it back;
		// whatever status userVerified holds at save time is what gets restored.
		outState.putSerializable("STATE_USERNAME", this.userVerified);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onStart and before onResume, so the restored status is in place before
		// bindFormButtons attaches the watcher, although the feedback view still starts as not
		// checked.
		this.userVerified = (UsernameStatus) savedInstanceState.get("STATE_USERNAME");
	}


	private View.OnClickListener btnNextUsernameOnclick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Submission needs both a long enough trimmed name and an available status from the
			// latest check.
			boolean goodSubmit = false;

			String username	= editUsername.getText().toString().trim();

			// The trimmed length is compared. For example, with a minimum of 4 a three-letter name
			// shows the minimum-length toast, and the status switch below may add a second
			// message.
			if (username.length() < Peltania.MIN_USERNAME_LENGTH ){
				String lbl = getString(R.string.lbl_username_min_length);
				
				showMessage(String.format(lbl, Peltania.MIN_USERNAME_LENGTH));

			} else { 
				goodSubmit = true;
			}

			//in any case this is to pre-validate
			switch (userVerified){
			// An available status leaves the result of the length test unchanged.
			case PT_USERNAME_AVAILABLE:
				goodSubmit = goodSubmit ? true : false;
				break;
			case PT_USERNAME_CHECKING:
				goodSubmit = false;
				showMessage(String.format(getString(R.string.lbl_username_checking), getString(R.string.lbl_username)));
				break;

			case PT_USERNAME_NOT_AVAILABLE:
				goodSubmit = false;
				showMessage(String.format(getString(R.string.lbl_username_try_another)));
				break;
			// Covers PT_USERNAME_NOT_CHECKED and any other status, including a check that failed
			// or was cancelled by a later edit.
			default:
				goodSubmit = false;
				showMessage(String.format(getString(R.string.lbl_username_try_another)));
			}

			if (goodSubmit){
				// Any exception from the update call is only printed, and the activity stays open
				// without a message.
				try {

					// An empty answer means the web API did not change the name
					if (PTAPI.getInstance().updateUsername(username).isEmpty()) {
						showMessage("Username", "The username could not be changed. Please try again.");
					} else {
						// A non-empty answer counts as success and closes the screen.
						finish();
					}
				} catch( Throwable e ){
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Filters out the not allowed characters and shows information
	 */
	private final InputFilter usernameFilter = new InputFilter() {

		// Returns null to accept the inserted text unchanged; otherwise it returns a replacement
		// holding only allowed characters, with uppercase lowered. For example, "Ab" becomes "ab"
		// and shows the allowed-characters toast.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Cleared as soon as any character is dropped or lowered, which makes the filter
			// return a replacement instead of null.
			boolean keepOriginal	= true;
			// Sized to the incoming range, which is the most the result can hold.
			StringBuilder sb		= new StringBuilder(end - start);

			for (int i = start; i < end; i++) {
				char c = source.charAt(i);

				//Allow character according allowed characters
				if (Contact.isCharAllowed(c)) {
					//Use one single case
					if (Character.isUpperCase(c)) {
						c = Character.toLowerCase(c);
						keepOriginal = false;
					}
					sb.append(c);
				} else {
					keepOriginal = false;
				}
			}
			if (keepOriginal){
				return null;
			} else {

				//Show which characters are allowed
				String lbl = getString(R.string.lbl_username_character_should_contain);
				
				lbl = String.format(lbl, getString(R.string.lbl_username_character_allowed));
				
				showMessage(lbl);

				if (source instanceof Spanned) {
					SpannableString sp = new SpannableString(sb);
					// Spans are copied from the first sb.length() characters of the source range
					// onto the replacement, so formatting on the inserted text is kept.
					TextUtils.copySpansFrom((Spanned) source, start, start + sb.length(), null, sp, 0);
					return sp;
				} else {                
					return sb;
				}
			}
		}
	};

	/**
	 * Listen to EditText changes and trigger the verify of the availability :)
	 */
	private final TextWatcher usernameWatcher = new TextWatcher() {

		// A new task replaces this one for each eligible edit, because an AsyncTask instance can
		// execute only once.
		checkUsernameAvailability taskUserCheck = new checkUsernameAvailability();

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Cancelling stops the onPostExecute of the older task from running, so a stale result
			// cannot overwrite userVerified.
			taskUserCheck.cancel(true);
			userVerified = UsernameStatus.PT_USERNAME_NOT_CHECKED;
		}

		@Override
		public void afterTextChanged(Editable s) {

			taskUserCheck.cancel(true);


			// Only names of at least MIN_USERNAME_LENGTH characters are sent to the service;
			// shorter or empty text just resets the feedback and the status.
			if (s.length() != 0 && s.length() >= Peltania.MIN_USERNAME_LENGTH) {
			    taskUserCheck = new checkUsernameAvailability();
				taskUserCheck.execute(s.toString());
			} else {
				showFeedUsername(UsernameStatus.PT_USERNAME_NOT_CHECKED);
				userVerified = UsernameStatus.PT_USERNAME_NOT_CHECKED;
			}
		}
	};

	/**
	 * Check availability by calling our PT service through PTAPI
	 */
	private class checkUsernameAvailability extends AsyncTask <String, String, String> {

		/**
		 * Set on the UI thread in onPreExecute, replaced on the worker thread in doInBackground,
		 * then read back on the UI thread in onPostExecute.
		 */
		UsernameStatus us = UsernameStatus.PT_USERNAME_NOT_CHECKED;

		@Override
		protected void onPreExecute(){

			us		= UsernameStatus.PT_USERNAME_CHECKING;
			showFeedUsername(us);
		}

		@Override
		protected String doInBackground(String... params) {

			// afterTextChanged always passes exactly one username.
			String username = params[0];
			try {

				us = PTAPI.getInstance().serviceCheckAvailUsername(username);
			} catch(Throwable ex) {
				ex.printStackTrace();
				// After a failed call the status reads as not checked, so submission is refused
				// with the try-another message.
				us = UsernameStatus.PT_USERNAME_NOT_CHECKED;
			}
			// The result travels through the field us rather than through the return value.
			return null;
		}

		@Override
		protected  void onPostExecute(String result){
			// This is not reached for a cancelled task, so only the latest check updates
			// userVerified.
			userVerified = us;
			showFeedUsername(us);		
		}
	}

	/**
	 * Init the view, set its texts and bind the listeners
	 */
	private void bindFormButtons() {

		Log.d(LOG, "bindFormButtons()");

		tvTopBar		= (TextView) 	findViewById(R.id.textView1);
		btnChanUsername0= (Button) 		findViewById(R.id.btnRegisUsername0);
		btnChanUsername0.setOnClickListener(btnNextUsernameOnclick);

		editUsername	= (EditText)  	findViewById(R.id.et_username);
		tvUsernameFeed	= (TextView)	findViewById(R.id.tv_username_feedback);
		tvUsernameInfo	= (TextView)	findViewById(R.id.tv_username_information);
		pbUsername 		= (ProgressBar)	findViewById(R.id.pb_username_check);
		tvUsernameLb	= (TextView)	findViewById(R.id.textView2);

		tvTopBar.setText(	getString(R.string.lbl_username));
		btnChanUsername0.setText(	   	getString(R.string.lbl_btn_done));
		tvUsernameLb.setText(getString(R.string.lbl_change_username));
				
		// This text is replaced right away by the not-checked text that showFeedUsername sets at
		// the end of this method.
		tvUsernameFeed.setText(String.format(getString(R.string.lbl_checking), getString(R.string.lbl_username)));
		
		tvUsernameInfo.setText(
				String.format(getString(R.string.lbl_username_info), 
				getString(R.string.lbl_username_character_allowed), 
				Peltania.MIN_USERNAME_LENGTH));

		
		editUsername.addTextChangedListener(usernameWatcher);
		// setFilters replaces any filters already on the field, such as a maximum length from the
		// layout.
		editUsername.setFilters(new InputFilter[] {usernameFilter});		
		
		showFeedUsername(UsernameStatus.PT_USERNAME_NOT_CHECKED);
	}

	/**
	 * Update the checking feedback
	 * @param us
	 */
	private void showFeedUsername(UsernameStatus us){

		// While checking, both the progress bar and the text are shown; after a result, the bar is
		// hidden and the text stays; when not checked, both are hidden.
		switch (us) {
		case PT_USERNAME_CHECKING:
			tvUsernameFeed.setText(String.format(getString(R.string.lbl_username_checking), editUsername.getText().toString()));
			showFeedComponents(View.VISIBLE, View.VISIBLE);
			break;
		case PT_USERNAME_AVAILABLE:
			tvUsernameFeed.setText(getString(R.string.lbl_username_available));
			showFeedComponents(View.GONE, View.VISIBLE);
			break;
		case PT_USERNAME_NOT_AVAILABLE:
			tvUsernameFeed.setText(getString(R.string.lbl_username_not_available));
			showFeedComponents(View.GONE, View.VISIBLE);
			break;
		default: 
			tvUsernameFeed.setText(getString(R.string.lbl_username_not_checked));
			showFeedComponents(View.GONE, View.GONE);
			break;			
		}
	}

	/**
	 * The first argument sets the progress bar's visibility and the second sets the feedback
	 * text's.
	 */
	private void showFeedComponents(int visiblepd, int visibleIm) {
		pbUsername.setVisibility(visiblepd);

		tvUsernameFeed.setVisibility(visibleIm);
	}	
}
