/*
 * Handles GCM intents one at a time on the IntentService worker thread and turns them into a
 * status-bar notification. Send errors and server deletions are shown as the raw bundle text. A
 * regular message has its "text" extra parsed as JSON, and its "alert" field becomes the
 * notification text. sendNotification picks the tap target and a broadcast by matching substrings,
 * applies the tone and vibrate preferences, and posts only while the "app_open" preference is
 * false, setting Peltania.isGCM when it does.
 */
package com.peltania.app.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.SingleConversation;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	/**
	 * Every notification uses this one ID, so each new one replaces the last. GcmListenerService
	 * uses the same value, so notifications from the two services also replace each other.
	 */
	public static final int NOTIFICATION_ID = 121212;
	private NotificationManager ntfManager;
	private static final String LOG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		// An intent with no extras is ignored whatever its message type, and so is a type that
		// matches none of the three branches.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String messageIn = extras.getString("text");
				// A "text" that cannot be parsed or has no "alert" posts no notification.
				String messageOut = "";
				try {
					JSONObject jObject = new JSONObject(messageIn);
					messageOut = jObject.getString("alert");
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				sendNotification(messageOut);
				Log.d(LOG, "Received: " + extras.toString());
			}
		}
	}

	private void sendNotification(String msg) {
		Intent action;
		ntfManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Routing uses substring tests, so an alert such as "Ann accepted your contact request."
		// opens ContactList and broadcasts "ContactUpdates". Any text that matches no test still
		// opens ContactList, with no broadcast.
		if (msg.contains("accepted your contact request.") || msg.contains("You have a new contact request")) {
			sendBroadcast(new Intent("ContactUpdates"));
			action = new Intent(this, ContactList.class);
		} else if (msg.contains("You have a new message")) {
			sendBroadcast(new Intent("NewChatMessage"));
			action = new Intent(this, SingleConversation.class);
		} else {
			action = new Intent(this, ContactList.class);
		}
		action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending-intent slot, so the newest
		// target replaces the previous one. FLAG_ONE_SHOT lets it fire only once.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, action, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this);
		// We configure the notification builder with the information we got from the service
		notiBuilder.setSmallIcon(R.drawable.pt_notification_icon)
				.setContentTitle("Peltania")
				.setContentText(msg)
				.setContentIntent(contentIntent);
		// Adds an action button labelled with the message that opens the same target as tapping
		// the notification.
		notiBuilder.addAction(R.drawable.pt_notification_icon, msg, contentIntent);
		if (Peltania.getInstance().getBoolPref("tone")) {
			Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.apns_tune);
			notiBuilder.setSound(sound);
		}
		// setDefaults replaces what was set before, so vibrate and lights are set together
		if (Peltania.getInstance().getBoolPref("vibrate"))
			notiBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		else
			notiBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
		// The broadcasts above are sent even when the app is open. Only the notification itself is
		// held back.
		if (!Peltania.getInstance().getBoolPref("app_open")) {
			Peltania.isGCM = true;
			ntfManager.notify(NOTIFICATION_ID, notiBuilder.build());
		}
	}
}
