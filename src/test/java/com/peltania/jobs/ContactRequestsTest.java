/*
 * Covers how the service handles contact messages from another XMPP user. An incoming invitation
 * is accepted at once: the contact is stored as accepted under the peer's nickname, an
 * acknowledgement goes back, and the peer gets an acceptance push. A request the user sends is
 * marked accepted when the other side acknowledges it, and this posts a notification. A
 * CONTACTREMOVE message deletes the contact.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.peltania.app.R;
import com.peltania.app.model.Contact;
import com.peltania.app.model.enums.ContactStatus;
import com.peltania.app.service.PTService;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;

/** PTService answers invitations, acceptances and removals that come over XMPP. */
public class ContactRequestsTest extends AppTest {
    @Test
    public void inviteIsAcceptedAcceptanceMarksContactRemovalDeletes() throws Exception {
        String me = register(newUsername());
        Peer peer = peer();
        peer.send(me, PTService.INVITATION, " ", "1", "86400", "0");
        waitUntil("the new contact", () -> Contact.findByJID(peer.jid) != null);
        // No user action is involved: the contact arrives already in the accepted state.
        assertEquals(ContactStatus.PT_ACCEPTED_BUDDY_REQUEST, Contact.findByJID(peer.jid).getStatus());
        assertEquals(peer.nickname, Contact.findByJID(peer.jid).getDisplayName());
        waitUntil("the contact list's refresh", () -> row(R.id.contact_list_view, 0) != null);
        assertEquals(peer.nickname, ((TextView) row(R.id.contact_list_view, 0).findViewById(R.id.contact_name)).getText().toString());
        // The peer must see an ACK_INVITATION reply, followed by a push whose text includes the
        // acceptance sentence.
        peer.receive(PTService.ACK_INVITATION, 10);
        waitUntil("the acceptance push", () -> peer.pushes().contains("accepted your contact request."));

        Peer other = peer();
        type(R.id.et_search_contact, other.username);
        click(R.id.bt_add_contact);
        // The other peer waits for the outgoing INVITATION before acknowledging, so the contact
        // exists locally when the ACK arrives.
        other.receive(PTService.INVITATION, 10);
        other.send(me, PTService.ACK_INVITATION, " ", "2", "120", "0");
        waitUntil("the acceptance", () -> Contact.findByJID(other.jid).getStatus() == ContactStatus.PT_ACCEPTED_BUDDY_REQUEST);
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The acceptance notification is posted under the NOTIFY_CONTACT_ADD id, with the app name
        // as title and a content intent to open.
        Notification accepted = shadowOf(nm).getNotification(PTService.NOTIFY_CONTACT_ADD);
        assertEquals("Peltania", accepted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(accepted.contentIntent);

        peer.send(me, "CONTACTREMOVE", " ", "3", "120", "0");
        waitUntil("the removal", () -> Contact.findByJID(peer.jid) == null);
        assertNull(Contact.findByJID(peer.jid));
    }
}
