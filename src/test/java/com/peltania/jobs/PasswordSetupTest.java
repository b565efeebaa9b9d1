/*
 * Registers a new user, then submits PasswordSetup three times: a short password, a mismatched
 * confirmation, and a matching pair. It reads the latest dialog's message after each try. After
 * the last one it checks the app's password, the stored preference and the nickname on the web
 * API.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.PasswordSetup;
import com.peltania.host.Host;

import org.junit.Test;

/** Changing the password. */
public class PasswordSetupTest extends AppTest {
    @Test
    public void shortAndMismatchedAreRefusedGoodOneIsStoredAndPosted() throws Exception {
        String username = newUsername();
        register(username);
        // Saved before the change, so the last assertion can show that changing the password also
        // sent this nickname to the web API.
        Peltania.getInstance().saveDisplayName("Posted Name");
        Host.launch(PasswordSetup.class);
        // The confirmation field is still empty, yet the message asserted is the length one.
        type(R.id.editPassword, "short");
        click(R.id.btnChangePassword);
        assertEquals("Password Must be at Least 7 Characters.", dialog());
        type(R.id.editPassword, "newpassword");
        type(R.id.editPasswordConfirmation, "otherpassword");
        click(R.id.btnChangePassword);
        assertEquals("Password and Confirmation Don't Match.", dialog());
        type(R.id.editPasswordConfirmation, "newpassword");
        click(R.id.btnChangePassword);
        assertEquals("Your Password was Succesfully Changed.", dialog());
        assertEquals("newpassword", Peltania.getInstance().getPWD());
        // The preference must hold something other than the plain password, while getPWD returns
        // the plain one.
        assertNotEquals("newpassword", Peltania.getInstance().getPref(Peltania.PREFS_PASSWORD));
        assertTrue(OptionsTest.nicknameOnWebApi(username).contains("\"nickname\":\"Posted Name\""));
    }
}
