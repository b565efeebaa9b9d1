package com.peltania.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.model.ChatMessage;
import com.peltania.app.model.Contact;
import com.peltania.app.model.PTDatabase;
import com.peltania.app.model.enums.ContactStatus;
import com.peltania.host.Host;

import java.util.Date;

import org.junit.Test;

/** Stored values are encrypted with the local key; stored contacts keep their expiry. */
public class StorageRulesTest extends AppTest {
    @Test
    public void storedValuesAreEncryptedAndComeBack() throws Throwable {
        Peltania app = Peltania.getInstance();
        app.saveEmail("ann@mail.example");
        assertNotEquals("ann@mail.example", app.getPref(Peltania.PREFS_EMAIL));
        assertEquals("ann@mail.example", app.getEmail());
        assertNotEquals(app.encrypt("same"), "same");
        assertEquals("same", app.decrypt(app.encrypt("same")));
        byte[] picture = {1, 2, 3, 4, 5};
        assertArrayEquals(picture, app.decryptImage(app.encryptImage(picture)));
        assertEquals("", app.getPhone());
    }

    @Test
    public void pendingRequestPastItsStoredExpiryTimesOut() {
        Contact late = pending("late", -3600);
        Contact fresh = pending("fresh", 3600);
        assertEquals(late.getExpires(), Contact.findByJID("late").getExpires());
        assertEquals(fresh.getInviteSendTime(), Contact.findByJID("fresh").getInviteSendTime());
        assertEquals(-3600 * 1000L, late.getExpires().getTime() - late.getInviteSendTime().getTime());
        Contact invited = new Contact();
        assertEquals(10 * 86400 * 1000L, invited.getExpires().getTime() - invited.getInviteSendTime().getTime());

        Host.launch(ContactList.class);
        row(R.id.contact_list_view, 0);
        assertEquals(ContactStatus.PT_INITIATED_BUDDY_REQUEST_TIMEDOUT, Contact.findByJID("late").getStatus());
        assertEquals(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST, Contact.findByJID("fresh").getStatus());
        Host.launch(ContactList.class);
        assertEquals(1, Contact.getAllPublic().size());
        assertTrue(Contact.getAllPublic().get(0).getJID().startsWith("fresh"));
    }

    @Test
    public void emptyAllEmptiesEveryTable() {
        pending("someone", 3600);
        ExpiryRulesTest.store("text", ChatMessage.MessageType.RECEIVED, 60000, false, false, 0, 0);
        PTDatabase.getInstance().emptyAll();
        assertEquals(0, Contact.getAll().size());
        assertEquals(0, ChatMessage.getMessagesWith(ExpiryRulesTest.PEER).size());
    }

    static Contact pending(String jid, int seconds) {
        Contact c = new Contact();
        c.setJID(jid);
        c.setDisplayName(jid);
        c.setStatus(ContactStatus.PT_INITIATED_PENDING_BUDDY_REQUEST);
        c.setInviteSendTime(new Date(System.currentTimeMillis() / 1000 * 1000));
        c.setExpiresIn(seconds);
        c.save();
        return c;
    }
}
