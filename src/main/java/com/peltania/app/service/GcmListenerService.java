/*
 * Receives GCM messages and posts a notification only for senders found as a local Contact, or for
 * the exact contact-request text. The "text" extra is parsed as JSON for "alert" and "sender_jid".
 * sendNotification returns early unless the app is registered and has a plain JID. It routes the
 * tap by substring match, passing the sender JID along for chat messages, and builds the
 * notification through the deprecated setLatestEventInfo. The custom tone is left out when
 * SingleConversation is the top activity.
 */
package com.peltania.app.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.SingleConversation;
import com.peltania.app.model.Contact;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//Service used to handle incoming GCM messages.
public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
	public static final int NOTIFICATION_ID = 121212;
	private NotificationManager ntfManager;
	private static final String TAG = "MyGcmListenerService";

	@Override
	public void onMessageReceived(String from, Bundle extras) {
		// These defaults remain if parsing stops partway. For example, JSON with "alert" but no
		// "sender_jid" keeps the alert, and the lookup below then runs with "".
		String message = "";
		String messageIn = extras.getString("text");
		String senderJID = "";
		try {
			JSONObject jObject = new JSONObject(messageIn);
			message = jObject.getString("alert");
			senderJID = jObject.getString("sender_jid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This is an exact match that includes the final period. The routing in sendNotification
		// uses a looser contains test.
		boolean isAContactRequest = message.equals("You have a new contact request.");
		Log.d(TAG, "Is a Contact Request: " + isAContactRequest);
		Log.d(TAG, "From: " + from);
		Log.d(TAG, "Notification info: " + extras.toString());
		Contact contact = null;
		if (senderJID != null) {
			contact = Contact.findByJID(senderJID);
		}
		Log.d(TAG, "Know Contact " + (contact != null));
		// Contact requests pass without a known sender. Every other message needs a Contact found
		// by JID.
		if (message != null && (contact != null || isAContactRequest)) {
			Log.d(TAG, "Build Notification");
			sendNotification(message, contact);
		}
	}

	@SuppressWarnings("deprecation")
	private void sendNotification(String msg, Contact contact) {
		Intent action;
		Notification notification;
		ntfManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//If the app is not registered, don't show the notification.
		if (!(Peltania.getInstance().getBoolPref("registered") && Peltania.getInstance().getPlainJID() != null))
			return;
		//We check which is the kind of the notification to put the correct redirection link.
		if (msg.contains("accepted your contact request.") || msg.contains("You have a new contact request")) {
			sendBroadcast(new Intent("ContactUpdates"));
			action = new Intent(this, ContactList.class);
		} else if (msg.contains("You have a new message")) {
			// contact is non-null here because a message other than the exact contact-request text
			// only arrives with a known sender.
			sendBroadcast(new Intent("NewChatMessage").putExtra("CONTACT_JID", contact.getJID()));
			action = new Intent(this, SingleConversation.class);
			action.putExtra("BUN_INCOMMING_MESSAGE_FROM_NOTIFICATION", true);
			action.putExtra("CONTACT_JID", contact.getJID());
		} else {
			action = new Intent(this, ContactList.class);
		}
		action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT means the latest target and extras, including
		// CONTACT_JID, overwrite any earlier pending intent. FLAG_ONE_SHOT allows a single use.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, action, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.pt_notification_icon)
				.setContentTitle(msg)
				.setWhen(System.currentTimeMillis())
				.build();
		// Replaces the builder's content with "Peltania" and the message, and attaches the tap
		// intent.
		notification.setLatestEventInfo(Peltania.getContext(), "Peltania", msg, contentIntent);
		// Removes the notification from the status bar when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (Peltania.getInstance().getBoolPref("vibrate"))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Here the notification is posted whatever "app_open" holds. The preference only decides
		// whether isGCM is set.
		if (!Peltania.getInstance().getBoolPref("app_open"))
			Peltania.isGCM = true;
		//If a conversation is on top, the notification is shown without sound.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Requests at most one task, the foreground one. An empty list leaves the class name as
		// "", which counts as not being in a conversation, so the tone may still play.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
		String topClassName = componentInfo != null ? componentInfo.getClassName() : "";
		Log.d(TAG, "CONVERSATION ACTIVITY " + topClassName);
		// Compared case-insensitively against the fully qualified class name of the conversation
		// screen.
		if (topClassName.equalsIgnoreCase("com.peltania.app.activities.SingleConversation")) {
			Log.d(TAG, "ON CONVERSATION ACTIVITY");
		} else {
			if (Peltania.getInstance().getBoolPref("tone")) {
				Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.apns_tune);
				notification.sound = sound;
			}
		}
		Log.d(TAG, "Notify");
		//We put the notification in the screen.
		ntfManager.notify(NOTIFICATION_ID, notification);
	}
}
