/*
 * Lets the user ask the server to email their password. Each time the screen resumes, bindControls
 * wires the two buttons and then loadData fills the email field from the address the app has
 * stored. The send button shows a progress dialog and calls PTAPI.forgotPassword on a worker
 * thread. The JSON reply is then handled back on the UI thread, where the "status" field picks a
 * success or a not-associated dialog, and an unreadable reply shows a retry message. Each of these
 * three outcomes dismisses the shared progress dialog before showing its message.
 */
package com.peltania.app.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends PeltaNiaBaseActivity {

	private static final String LOG = "ForgotPassword";
	private Button btnBack;
	private Button btnEMailPassword;

	private EditText editEMailPassword;
	
	/**
	 * Back only finishes this activity, so the user returns to whichever screen started it.
	 */
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			returnToLogin();
		}
	};

	private View.OnClickListener btnEMailPasswordOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sendPasswordEMail();
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
		// FLAG_SECURE keeps the window out of screenshots and out of the recent-apps preview,
		// because it shows the account email.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);		

		setContentView(R.layout.forgot_password);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		Log.d(LOG, "onResume()");
		super.onResume();
		
		// Binding runs on every resume, not once in onCreate. loadData must follow bindControls
		// because it writes into editEMailPassword, which bindControls looks up.
		bindControls();
		loadData();
	}

	private void bindControls() {

		this.btnBack = (Button) findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this.btnBackOnClickListener);

		this.btnEMailPassword = (Button) findViewById(R.id.btnEMailPassword);
		this.btnEMailPassword.setOnClickListener(btnEMailPasswordOnClickListener);

		this.editEMailPassword = (EditText) findViewById(R.id.editEMailPassword);
	}

	private void loadData() {
		// This runs on every resume, so any address the user typed is replaced by the stored one
		// when the screen comes back.
		this.editEMailPassword.setText(Peltania.getInstance().getEmail());
	}

	protected void sendPasswordEMail() {
		// Show waiting dialog
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("Please wait");
		progress.setMessage("Sending E-Mail...");
		progress.show();

		// The address is read here on the UI thread so that the worker thread never touches the
		// view.
		final String emailAddress = this.editEMailPassword.getText().toString();
		// The request runs off the UI thread; its answer is shown back on it
		new Thread() {
			@Override
			public void run() {
				// Call API
				final String result = PTAPI.getInstance().forgotPassword(emailAddress);

				// Dialogs and the progress dialog may only be touched on the UI thread, so the
				// reply is handed back there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsonResult = new JSONObject(result);
							// Only an exact "failed" counts as failure, and any other status shows
							// the success dialog. A reply without "status", or one that is not
							// JSON, throws JSONException and goes to the catch below.
							if (!(jsonResult.getString("status").equals("failed"))) {
								// Dismiss waiting dialog
								progress.dismiss();
								
								// Email address associated with Peltania password
								AlertDialog alert = new AlertDialog.Builder(ForgotPassword.this).create();
								alert.setTitle("Forgot Password");
								alert.setMessage("Your password has been sent to the specified email address.");
								alert.setIcon(R.drawable.pt_notification_icon);
								// OK closes only the alert, so the user stays on this screen and
								// can try another address.
								alert.setButton("OK", new DialogInterface.OnClickListener() {	
									@Override
								    public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
								    }
								});
								alert.show();
							} else {
								// Dismiss waiting dialog
								progress.dismiss();
								
								// Email address NOT associated with Peltania password
								AlertDialog alert = new AlertDialog.Builder(ForgotPassword.this).create();
								alert.setTitle("Forgot Password");
								alert.setMessage("The email address you entered is not associated with a Peltania account."
										+ "  Please enter an email address that is associated with a Peltania account.");
								alert.setIcon(R.drawable.pt_notification_icon);
								alert.setButton("OK", new DialogInterface.OnClickListener() {	
									@Override
								    public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
								    }
								});
								alert.show();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
							progress.dismiss();
							// showMessage comes from PeltaNiaBaseActivity and is used here for the
							// generic retry message.
							showMessage("Forgot Password", "The e-mail could not be sent. Please try again.");
						}
					}
				});
			}
		}.start();
	}

	private void returnToLogin() {
		this.finish();
	}

}
