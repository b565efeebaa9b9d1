/*
 * Password gate shown before the contact list. A login click compares the typed text with the
 * password that Peltania has stored. On a match, login turns private mode off and hides the
 * keyboard, and the click handler finishes this screen, opens the service and starts ContactList.
 * The forgot button opens ForgotPassword. Both navigations record this activity's component name
 * in Peltania.lastActivity before starting the next screen.
 */
package com.peltania.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltania.app.Peltania;
import com.peltania.app.R;

public class Login extends PeltaNiaBaseActivity {

	private static final String LOG = "Login";
	private Button btnLogin;
	private Button btnForgot;

	private EditText editPassword;

	private View.OnClickListener btnLoginOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Check login credentials
			if (login()) {
				// Finishing before starting ContactList removes Login from the back stack, so Back
				// from the contact list does not return to the password prompt.
				Login.this.finish();

				// getService is called only for its side effect, and the returned service is not
				// used here.
				Peltania.getInstance().getService(); // open the service

				Intent i = new Intent(Login.this, ContactList.class);
				Peltania.lastActivity = getIntent().getComponent().toString();
				startActivity(i);
			} else {
				showMessage("Error", "Incorrect Password!");
			}
		}
	};

	private View.OnClickListener btnForgotOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Forgot Password
			Intent i = new Intent(Login.this, ForgotPassword.class);
			Peltania.lastActivity = getIntent().getComponent().toString();
			startActivity(i);
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.login);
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
		
		bindControls();
	}

	public void bindControls() {
		this.btnLogin = (Button) findViewById(R.id.btnLogin);
		this.btnLogin.setOnClickListener(btnLoginOnClick);

		this.btnForgot = (Button) findViewById(R.id.btnForgot);
		this.btnForgot.setOnClickListener(btnForgotOnClick);

		this.editPassword = (EditText) findViewById(R.id.editPassword);
	}

	/**
	 * Checks the entered password against the stored one and leaves private mode on success.
	 */
	private boolean login() {
		boolean result = false;

		String password = this.editPassword.getText().toString();
		// An empty entry returns false without reading the stored password.
		if (password.length() > 0) {
			String pwd = Peltania.getInstance().getPWD();
			// The comparison is exact and case-sensitive. If the stored value is null, equals
			// returns false and the login fails.
			if (password.equals(pwd)) {
				// Valid PWD
				Peltania.getInstance().setPrivateMode(false);
				// Hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
				// Return success
				result = true;
			}
		}
		
		return result;
	}
}
