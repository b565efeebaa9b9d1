/*
 * Shows a static disclaimer page, with its status bar text taken from Peltania.lastStatus. The
 * back button only finishes the activity, returning to whatever screen opened it.
 */
package com.peltania.app.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.peltania.app.Peltania;
import com.peltania.app.R;

public class Disclaimer extends PeltaNiaBaseActivity {

	private static final String LOG = "Disclaimer";
	private Button btnBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");
        // FLAG_SECURE keeps the page out of screenshots and off displays that are not secure.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.disclaimer);

        TextView text_bar = (TextView) findViewById(R.id.textStatusBar);
        text_bar.setText(Peltania.lastStatus);
	}
	
	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		super.onResume();
		// The navigation bar is bound again on each resume, with the Options entry passed in.
		bindButtons("Options");
		bindControls();
	}
	
	private void bindControls() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClick);
	}
	
	private View.OnClickListener btnBackOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
