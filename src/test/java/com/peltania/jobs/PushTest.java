/*
 * Delivers GCM intents to the app's two push services and checks the notifications that come out.
 * The first two go to GcmListenerService, once with the tone and vibrate preferences as they are
 * after registration and once with both turned off. The first alert names a contact and opens
 * SingleConversation with that peer, and the second names a sender who is no contact and opens
 * ContactList. The third goes to GcmIntentService with app_open false. push builds each intent,
 * and posted reads GcmListenerService's notification by its id.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.peltania.app.Peltania;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.SingleConversation;
import com.peltania.app.service.GcmIntentService;
import com.peltania.app.service.GcmListenerService;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;

/** A delivered GCM message becomes a notification that opens the right screen. */
public class PushTest extends AppTest {
    @Test
    public void deliveredMessagesBecomeNotifications() throws Exception {
        String me = register(newUsername());
        Peer peer = friend(me);

        // Registration left tone and vibrate on, so the notification needs both a sound and the
        // vibrate default.
        Host.deliver(GcmListenerService.class, push("You have a new message.", peer.jid));
        Notification n = posted();
        assertNotNull(n.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
        // Sending the content intent queues an activity start, which Host.idle turns into the next
        // screen.
        n.contentIntent.send();
        Host.idle();
        waitForScreen(SingleConversation.class);
        assertEquals(peer.nickname, text(com.peltania.app.R.id.text_header));

        Peltania.getInstance().saveBoolPref(Peltania.PREFS_NOTIFICATION_TONE, false);
        Peltania.getInstance().saveBoolPref(Peltania.PREFS_NOTIFICATION_VIBRATE, false);
        // "stranger" is not a contact's JID, and the request alert is expected to lead to the
        // contact list.
        Host.deliver(GcmListenerService.class, push("You have a new contact request.", "stranger"));
        n = posted();
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        n.contentIntent.send();
        Host.idle();
        waitForScreen(ContactList.class);

        Peltania.getInstance().saveBoolPref("app_open", false);
        Peltania.getInstance().saveBoolPref(Peltania.PREFS_NOTIFICATION_VIBRATE, true);
        // Cleared so the wait below can only be met by a notification that this delivery posts.
        manager().cancelAll();
        Host.deliver(GcmIntentService.class, push("You have a new message.", peer.jid));
        // Polled with waitUntil, which idles the host between checks, instead of being read once.
        waitUntil("the notification", () -> shadowOf(manager()).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        n = shadowOf(manager()).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
        assertNotNull(n.getSmallIcon());
        assertEquals("You have a new message.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.contentIntent);
    }

    /**
     * The alert and JID are pasted into the JSON unescaped, so neither may hold a quote; for
     * example push("Hi", "x") gives text {"alert":"Hi","sender_jid":"x"}.
     */
    static Intent push(String alert, String senderJid) {
        return new Intent().putExtra("from", "gcm").putExtra("text", "{\"alert\":\"" + alert + "\",\"sender_jid\":\"" + senderJid + "\"}");
    }

    static NotificationManager manager() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Both GcmListenerService deliveries post under the same id, so the second replaces the first,
     * and this returns the latest one.
     */
    static Notification posted() {
        return shadowOf(manager()).getNotification(GcmListenerService.NOTIFICATION_ID);
    }
}
