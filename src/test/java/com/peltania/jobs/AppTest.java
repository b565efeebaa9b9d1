package com.peltania.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.FirstTimeRun;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts and stops the host around each test, and drives the screens as a person does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        Host.start();
    }

    @After
    public void stopHost() {
        Host.stop();
        peers.forEach(Peer::close);
    }

    static String newUsername() {
        return "u" + Long.toHexString(System.nanoTime());
    }

    Peer peer() throws Exception {
        Peer p = new Peer(newUsername());
        peers.add(p);
        return p;
    }

    static <T extends android.view.View> T view(int id) {
        return Host.top().findViewById(id);
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        Host.idle();
    }

    /** Types as a keyboard does, with a composing span over the text. */
    static void typeComposing(int id, String text) {
        android.text.SpannableString composing = new android.text.SpannableString(text);
        composing.setSpan(new android.text.style.UnderlineSpan(), 0, text.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view(id)).setText(composing);
        Host.idle();
    }

    static void click(int id) {
        view(id).performClick();
        Host.idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** A new peer asks the app's user for contact, and the app accepts as it does on its own. */
    Peer friend(String me) throws Exception {
        Peer peer = peer();
        peer.send(me, com.peltania.app.service.PTService.INVITATION, " ", "0", "86400", "0");
        waitUntil("the new contact", () -> com.peltania.app.model.Contact.findByJID(peer.jid) != null);
        peer.receive(com.peltania.app.service.PTService.ACK_INVITATION, 10);
        return peer;
    }

    /** Opens the conversation with the first contact, from the contact list. */
    static void openConversation() {
        Host.launch(com.peltania.app.activities.ContactList.class);
        row(R.id.contact_list_view, 0).findViewById(R.id.contact_bar).performClick();
        Host.idle();
        waitForScreen(com.peltania.app.activities.SingleConversation.class);
    }

    /** The row that a list shows at the given position. */
    static android.view.View row(int listId, int position) {
        android.widget.ListView list = view(listId);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        Host.waitFor(what, condition, 20000);
    }

    /** Presses a button of the dialog that shows last. */
    static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Host.idle();
    }

    static <T extends Activity> void waitForScreen(Class<T> screen) {
        Host.waitFor(screen.getSimpleName(), () -> screen.isInstance(Host.top()), 30000);
    }

    static void waitForText(int id, String expected) {
        Host.waitFor(expected, () -> expected.equals(text(id)), 20000);
    }

    /** Registers through FirstTimeRun as a person does and returns on the contact list. */
    static String register(String username) {
        fillRegistration(username);
        click(R.id.btnRegister3);
        waitForScreen(ContactList.class);
        waitForText(R.id.textStatusBar, "Connected");
        return Peltania.getInstance().getPlainJID();
    }

    /** Fills in FirstTimeRun's pages up to its last button. */
    static void fillRegistration(String username) {
        Host.launch(FirstTimeRun.class);
        type(R.id.et_username, username);
        waitForText(R.id.tv_username_feedback, Host.app().getString(R.string.lbl_username_available));
        click(R.id.btnRegisUsername0);
        type(R.id.editEMailAddress, username + "@mail.example");
        type(R.id.editEMailAddressConfirm, username + "@mail.example");
        type(R.id.editPassword, "password1");
        type(R.id.editPasswordConfirm, "password1");
        click(R.id.btnRegister);
        type(R.id.editDisplayName, "Name " + username);
        click(R.id.btnRegister2);
        type(R.id.editPhone, "5550100");
    }
}
