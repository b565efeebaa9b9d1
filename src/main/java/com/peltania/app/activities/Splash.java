/*
 * Launch screen that, on a fresh start, empties the chatmessage table and then picks the next
 * activity on a background thread. tryConnect reads device_id and username from the peltania.xml
 * preferences. When either is missing, the launch counts as a first run: a DeviceUuidFactory is
 * created and FirstTimeRun opens after a three-second pause. Otherwise req_login, which defaults
 * to true, chooses Login or ContactList. Splash finishes itself before starting the chosen
 * activity.
 */
package com.peltania.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.model.PTDatabase;
import com.peltania.utils.DeviceUuidFactory;

import java.util.UUID;

public class Splash extends Activity {
	private static final String LOG = "Splash";

	Context context;

	private Button btnRetryConnect;

	protected UUID uuid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate()");

		// A null bundle means a new launch rather than a recreation, so only then are rows
		// deleted; the SQL has no where clause, so every chatmessage row goes.
		if (savedInstanceState == null) {
			Log.d(LOG, "onCreate() - App newly launched");
			String SQL = "delete from chatmessage";
			Log.d(LOG, "deleteExpired() --> SQL = " + SQL);
			PTDatabase.getInstance().SQLUpdate(SQL);
		}

		context = getApplicationContext();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.splash);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(LOG, "onResume()");

		btnRetryConnect = (Button) findViewById(R.id.btnRetryConnect);
		btnRetryConnect.setOnClickListener(btnRetryConnectOnClick);
		tryConnect();
	}

	private void tryConnect() {
		// The retry button stays hidden while the thread runs.
		btnRetryConnect.setVisibility(View.GONE);
		Thread splashThread = new Thread() {
			@Override
			public void run() {
				Boolean firstRun = false;
				SharedPreferences prefs = Peltania.getContext()
						.getSharedPreferences("peltania.xml", Context.MODE_PRIVATE);

				try {

					String id = prefs.getString("device_id", null);
					String username = prefs.getString("username", null);

					// Either missing value marks a first run; for example, a stored username with
					// no device_id still leads to FirstTimeRun.
					if (id == null || username == null) {

						firstRun = true;
						new DeviceUuidFactory(Peltania.getContext());
					}

				} catch (Exception e) {
					Log.d(LOG, "error.." + e.getMessage());
				} finally {
					// Navigation sits in finally, so an exception while reading preferences still
					// leaves the splash; in that case firstRun stays false and the req_login path
					// is taken.
					Intent i;
					if (firstRun) {
						try {
							sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						i = new Intent(Splash.this, FirstTimeRun.class);

					} else {
						
						// With no stored req_login value, login is required.
						Boolean requireLogin = prefs.getBoolean(
								"req_login", true);
						if (requireLogin) {
							i = new Intent(Splash.this, Login.class);
						} else {
							i = new Intent(Splash.this, ContactList.class);
						}

					}
					
					// lastActivity records this splash's component name before it finishes.
					Peltania.lastActivity = getIntent().getComponent().toString();
					Splash.this.finish();
					startActivity(i);

				}
			}
		};

		splashThread.start();
	}

	private OnClickListener btnRetryConnectOnClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			tryConnect();

		}
	};
}
