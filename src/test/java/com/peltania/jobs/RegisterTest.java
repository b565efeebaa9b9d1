package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.FirstTimeRun;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Registration with the web API and the XMPP server. */
public class RegisterTest extends AppTest {
    @Test
    public void registersOnBothServersAndOpensContactsWithInstruction() throws Exception {
        String username = newUsername();
        String jid = register(username);

        assertFalse(jid.contains("_"));
        assertTrue(Peer.api("/clients/username_check?username=" + username).contains("failed"));
        assertTrue(Peltania.getInstance().getService().connection.isAuthenticated());
        assertEquals(jid, Peltania.getInstance().getService().connection.getUser().split("@")[0]);
        assertEquals(Host.app().getString(R.string.add_contact_instruction), dialog());
        assertNotNull(Peltania.getInstance().getPref(Peltania.PREFS_GCM_REG_ID));
        assertEquals(120, Peltania.getInstance().getIntPref(Peltania.PREFS_MESSAGE_EXP));
        assertEquals("Name " + username, Peltania.getInstance().getDisplayName());
    }

    @Test
    public void usernameChecksAndFormChecksHoldTheUserBack() throws Exception {
        Peer taken = peer();
        Host.launch(FirstTimeRun.class);
        type(R.id.et_username, taken.username);
        waitForText(R.id.tv_username_feedback, Host.app().getString(R.string.lbl_username_not_available));
        click(R.id.btnRegisUsername0);
        assertEquals(Host.app().getString(R.string.lbl_username_try_another), toast());

        type(R.id.et_username, "abc");
        click(R.id.btnRegisUsername0);
        assertTrue(ShadowToast.showedToast(String.format(Host.app().getString(R.string.lbl_username_min_length), 4)));

        type(R.id.et_username, "Bad-Name");
        assertEquals("badname", text(R.id.et_username));
        typeComposing(R.id.et_username, "Bad-Name2");
        assertEquals("badname2", text(R.id.et_username));
        assertEquals(String.format(Host.app().getString(R.string.lbl_username_character_should_contain),
                Host.app().getString(R.string.lbl_username_character_allowed)), toast());

        type(R.id.editPassword, "short");
        click(R.id.btnRegister);
        assertEquals("Password Must be At Least 7 Characters.", toast());
        type(R.id.editPassword, "longenough");
        type(R.id.editEMailAddress, "a@mail.example");
        type(R.id.editEMailAddressConfirm, "b@mail.example");
        click(R.id.btnRegister);
        assertEquals("E-Mail Addresses Don't Match!", toast());
        type(R.id.editEMailAddressConfirm, "a@mail.example");
        type(R.id.editPasswordConfirm, "longenougg");
        click(R.id.btnRegister);
        assertEquals("Passwords Don't Match!", toast());
    }

    @Test
    public void failedWebRegistrationRegistersNothingAndIsTriedAgain() throws Exception {
        fillRegistration(newUsername());
        Peltania.getInstance().getService();
        Host.idle();
        String web = Peltania.BASE_WEB_URL_PREFIX;
        Peltania.BASE_WEB_URL_PREFIX = "http://127.0.0.1:9/v2";
        view(R.id.btnRegister3).performClick();
        Field field = FirstTimeRun.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler attempts = (Handler) field.get(Host.top());
        for (int i = 0; i < 200 && !attempts.hasMessages(0); i++) {
            Thread.sleep(50);
        }
        assertTrue(attempts.hasMessages(0));
        assertFalse(Peltania.getInstance().getBoolPref("registered"));

        Peltania.BASE_WEB_URL_PREFIX = web;
        waitForScreen(ContactList.class);
        assertTrue(Peltania.getInstance().getBoolPref("registered"));
    }
}
