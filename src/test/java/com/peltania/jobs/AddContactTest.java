/*
 * Registers a fresh user through the real screens, then adds a peer as a contact in two ways and
 * checks both sides: the local Contact row and its status, the INVITATION the peer receives over
 * XMPP, and the push the web API recorded. The search helper types a name into the contact list's
 * field and waits for its feedback text.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.peltania.app.R;
import com.peltania.app.activities.AddContact;
import com.peltania.app.model.Contact;
import com.peltania.app.model.enums.ContactStatus;
import com.peltania.app.model.enums.MessageLifeSpan;
import com.peltania.app.service.PTService;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;

/** Adding a contact by username, from the contact list's field and from AddContact. */
public class AddContactTest extends AppTest {
    @Test
    public void fieldGivesFeedbackAndSendsTheRequest() throws Exception {
        String username = newUsername();
        register(username);
        // Searching for one's own name and for an unknown name each yields its own formatted
        // refusal.
        assertEquals(String.format(Host.app().getString(R.string.lbl_contact_by_own_username), username), search(username));
        assertEquals(String.format(Host.app().getString(R.string.lbl_no_contact_by_username), "nobody"), search("nobody"));

        Peer peer = peer();
        type(R.id.et_search_contact, peer.username);
        click(R.id.bt_add_contact);
        waitUntil("the pending contact", () -> Contact.findByJID(peer.jid) != null);
        assertEquals(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST, Contact.findByJID(peer.jid).getStatus());
        assertEquals(peer.nickname, Contact.findByJID(peer.jid).getDisplayName());
        peer.receive(PTService.INVITATION, 10);
        // pushes() asks the web API again on each try, so the wait repeats until the alert text
        // shows up in its record.
        waitUntil("the push", () -> peer.pushes().contains("You have a new contact request."));

        // Once the peer is on the list, searching the same name reports that it is already there.
        assertEquals(String.format(Host.app().getString(R.string.lbl_contact_already_on_list), peer.username), search(peer.username));
    }

    @Test
    public void addContactScreenSendsTheRequestOrSaysWhy() throws Exception {
        register(newUsername());
        Peer peer = peer();
        Host.launch(AddContact.class);
        type(R.id.editContactUsername, "nobody");
        click(R.id.btnSendRequest);
        // The failure comes as a dialog while AddContact stays on top, and the typing below needs
        // that, since view() reads the top activity.
        waitUntil("the failure", () -> "Contact Request Unsuccessful. The Username May Be Incorrect.".equals(dialog()));
        type(R.id.editContactUsername, peer.username);
        ((Spinner) view(R.id.editRequestLifespan)).setSelection(MessageLifeSpan.ONE_HOUR.ordinal());
        click(R.id.btnSendRequest);
        assertEquals("3600", peer.receive(PTService.INVITATION, 10).getMessageTTL());
        waitUntil("the screen to close", () -> !(Host.top() instanceof AddContact));
        assertTrue(Contact.findByJID(peer.jid) != null);
    }

    static String search(String username) {
        type(R.id.et_search_contact, username);
        click(R.id.bt_add_contact);
        String checking = String.format(Host.app().getString(R.string.lbl_checking), username);
        // While the lookup runs, the label shows the checking text, which also contains the name,
        // so the wait needs both tests to reach the final answer.
        waitUntil("the feedback for " + username, () -> !text(R.id.tv_add_username_feed).equals(checking)
                && text(R.id.tv_add_username_feed).contains(username));
        return text(R.id.tv_add_username_feed);
    }
}
