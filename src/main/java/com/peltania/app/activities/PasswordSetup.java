/*
 * Options screen for changing the app password. The change button requires a minimum length and a
 * matching confirmation; it then stores the password through Peltania, both as a preference and
 * via savePWD, calls addEmailPass, and reports success in a dialog. On each resume the base class
 * binds its buttons, then this screen binds its controls and reads the stored password back.
 * Tapping the lock image cycles it through eight colours.
 */
package com.peltania.app.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.R;

public class PasswordSetup extends PeltaNiaBaseActivity {
	
	private static final String LOG = "PasswordSetup";
	
	private Button btnDone;
	private Button btnChangePassword;
	private EditText editPassword, editPasswordConfirmation;
	private ImageView lockImage;
	private String password;
	/**
	 * Selects the lock colour shown on the next tap; it ranges from 0 to 7.
	 */
	private int imageTag = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG, "onCreate()");

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); 
		setContentView(R.layout.password_setup);
		TextView textStatusBar = (TextView) findViewById(R.id.textStatusBar);
		
		// Shows Peltania.lastStatus as it was at creation; resuming does not refresh it.
		textStatusBar.setText(Peltania.lastStatus);
	}
	
	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		
		super.onResume();
		
        bindButtons("Options");
		bindControls();
        loadData();
	}
	
	private View.OnClickListener btnDoneOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener btnChangePasswordOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Asks for the soft keyboard on the confirmation field before validating.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editPasswordConfirmation, InputMethodManager.SHOW_IMPLICIT);
			
			Boolean savePW = true;
			
    		String newPassword = editPassword.getText().toString();
    		String newPasswordConfirm = editPasswordConfirmation.getText().toString();
    		// Length is checked first, and a mismatch is reported only when the length passes, so
    		// one click shows at most one alert.
    		if(newPassword.length() < Peltania.MIN_PASS_LENGTH) {
    			savePW = false;
    			showMessage("Alert", "Password Must be at Least " + Peltania.MIN_PASS_LENGTH + " Characters.");
    		}
    		if(savePW && !newPassword.equals(newPasswordConfirm))  {
    			savePW = false;
    			showMessage("Alert", "Password and Confirmation Don't Match.");
    		}

    		if(savePW)  {
    			// The password is kept in two places: under the preference key "ptpw", which
    			// loadData reads back, and through savePWD.
    			Peltania.getInstance().savePref("ptpw", newPassword);
    			Peltania.getInstance().savePWD(newPassword);
    			
    			try {
    				// Exceptions from addEmailPass are discarded, so the success dialog appears
    				// whether or not that call succeeds.
    				PTAPI.getInstance().addEmailPass();
    			} catch(Throwable e) {}
    			
    			showMessage("Success", "Your Password was Succesfully Changed.");
    		}
		}
	};

	
	private View.OnClickListener lockImageOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// cycle through the lock colours
        	switch(imageTag) {
        	// Each tap shows one colour and advances the index. Case 7 wraps back to 0, so after
        	// eight taps blue comes next again.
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
        	// imageTag only ever holds 0 to 7, so this branch is not taken.
        	default:
        	}
		}
	};
	
	private void bindControls() {
		btnDone = (Button) findViewById(R.id.btnDone);
        btnDone.setOnClickListener(btnDoneOnClick);
        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(btnChangePasswordOnClick);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editPasswordConfirmation = (EditText) findViewById(R.id.editPasswordConfirmation);
        lockImage = (ImageView) findViewById(R.id.imageView2);
        lockImage.setOnClickListener(lockImageOnClick);
	}

	/**
	 * Load the stored password
	 */
	private void loadData() {
		// Reads the value that the change-password handler saved under "ptpw".
		password = Peltania.getInstance().getPref("ptpw");
	}
}
