/*
 * Drives the contact list screen through the UI. A peer's invitation and the user's own request
 * (added by username) fill the list. A later unread message marks the first row's name with "•",
 * and the second row shows "Pending". Edit mode renames a contact through a dialog and deletes
 * one, which sends CONTACTREMOVE to that peer. A stored incoming request shows the requests
 * button, and its row waits for an accept or decline. The Invite share text, the lock image's
 * colour cycle and the two swipe directions are also covered.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.Conversations;
import com.peltania.app.activities.Options;
import com.peltania.app.model.Contact;
import com.peltania.app.model.enums.ContactStatus;
import com.peltania.app.service.PTService;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contact list, its edit mode, Invite, the lock image and the swipes. */
public class ContactListTest extends AppTest {
    @Test
    public void listsContactsAndEditModeRenamesAndDeletes() throws Exception {
        String me = register(newUsername());
        // This image is visible while the list is empty and is expected to be gone once contacts
        // exist.
        assertEquals(View.VISIBLE, view(R.id.imageView3).getVisibility());
        Peer friend = peer();
        friend.send(me, PTService.INVITATION, " ", "1", "86400", "0");
        waitUntil("the new contact", () -> Contact.findByJID(friend.jid) != null);
        Peer asked = peer();
        // typeComposing goes through the field's input handling: "Bad-Name" comes out as
        // "badname", lowercased with the hyphen dropped.
        typeComposing(R.id.et_search_contact, "Bad-Name");
        assertEquals("badname", text(R.id.et_search_contact));
        type(R.id.et_search_contact, asked.username);
        click(R.id.bt_add_contact);
        waitUntil("the pending contact", () -> Contact.findByJID(asked.jid) != null);
        friend.send(me, "CHAT", "hello", "2", "120", "0");
        waitUntil("the message", () -> Contact.findByJID(friend.jid).getHasNewUnreadMessage());
        // Relaunching makes the list render the contacts and the unread flag stored while the
        // screen was already up.
        Host.launch(ContactList.class);

        assertEquals(View.GONE, view(R.id.imageView3).getVisibility());
        assertEquals(friend.nickname + "•", ((TextView) row(R.id.contact_list_view, 0).findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Pending", ((TextView) row(R.id.contact_list_view, 1).findViewById(R.id.contact_status)).getText().toString());

        click(R.id.btnEditContacts);
        assertEquals(View.VISIBLE, row(R.id.contact_list_view, 0).findViewById(R.id.edit_bar).getVisibility());
        // The rename dialog's view is its EditText; the positive button saves the new display name
        // to the stored contact.
        row(R.id.contact_list_view, 0).findViewById(R.id.btnEditContact).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Best Friend");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Best Friend", Contact.findByJID(friend.jid).getDisplayName());

        // After confirming the delete, the contact is gone from storage, and the peer must then
        // receive a CONTACTREMOVE message.
        row(R.id.contact_list_view, 0).findViewById(R.id.btnDeleteContact).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(Contact.findByJID(friend.jid));
        friend.receive("CONTACTREMOVE", 10);

        // The menu entry toggles edit mode, so a second toggle hides the row's edit bar again.
        shadowOf(Host.top()).clickMenuItem(R.id.menu_edit_contacts);
        Host.idle();
        assertEquals(View.GONE, row(R.id.contact_list_view, 0).findViewById(R.id.edit_bar).getVisibility());
    }

    @Test
    public void aNewRequestBringsBackRequestsWhoseRowsWaitForTheUser() {
        register(newUsername());
        // The requests button is hidden while no contact is in the received-pending state.
        assertEquals(View.GONE, view(R.id.btnCheckContactRequests).getVisibility());
        Contact asking = new Contact();
        asking.setJID("asker");
        asking.setDisplayName("Asker");
        asking.setStatus(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST);
        asking.save();
        ((ContactList) Host.top()).updateContacts();
        assertEquals(View.VISIBLE, view(R.id.btnCheckContactRequests).getVisibility());

        click(R.id.btnCheckContactRequests);
        View row = row(R.id.contact_list_view, 0);
        // The row shows its confirm bar and the status stays pending until the user answers;
        // declining and confirming sets PT_DECLINED_BUDDY_REQUEST.
        assertEquals(View.VISIBLE, row.findViewById(R.id.confirm_bar).getVisibility());
        assertEquals(ContactStatus.PT_RECEIVED_PENDING_BUDDY_REQUEST, Contact.findByJID("asker").getStatus());
        row.findViewById(R.id.btnDeclineContact).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ContactStatus.PT_DECLINED_BUDDY_REQUEST, Contact.findByJID("asker").getStatus());
    }

    @Test
    public void inviteSharesUsernameLockCyclesAndSwipesLeave() {
        String username = newUsername();
        register(username);
        click(R.id.btnInvite);
        Intent chooser = Host.lastToOtherApp();
        // The click starts a chooser; the share intent itself is its EXTRA_INTENT, and its text
        // carries the username.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("My Username is " + username));

        ImageView lock = view(R.id.imageView2);
        // These are the eight images the lock shows, in click order; the first click gives blue.
        int[] colours = {R.drawable.pt_lock_blue, R.drawable.pt_lock_green, R.drawable.pt_lock_magenta, R.drawable.pt_lock_yellow,
                R.drawable.pt_lock_pink, R.drawable.pt_lock_dull_gn, R.drawable.pt_lock_turquoise, R.drawable.pt_lock_white};
        for (int colour : colours) {
            lock.performClick();
            assertEquals(colour, shadowOf(lock.getDrawable()).getCreatedFromResId());
        }

        // A leftward fling (x 400 to 100) opens Conversations; a rightward one (100 to 400) opens
        // Options.
        fling(view(R.id.contact_list_view), 400, 100);
        waitForScreen(Conversations.class);
        Host.launch(ContactList.class);
        fling(view(R.id.contact_list_view), 100, 400);
        waitForScreen(Options.class);
    }

    /**
     * Builds a down, move and up sequence 20 ms apart along y 300, with the move at the midpoint;
     * for 400 to 100 it passes x 250. The final idle lets any screen change start.
     */
    static void fling(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        Host.idle();
    }
}
