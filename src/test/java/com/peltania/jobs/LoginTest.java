/*
 * Checks the login screen against a stored password: an empty or wrong entry shows "Incorrect
 * Password!", Forgot opens ForgotPassword and Back returns, and the stored password opens the
 * contact list.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.ForgotPassword;
import com.peltania.app.activities.Login;
import com.peltania.host.Host;

import org.junit.Test;

/** The stored password opens the contacts; Forgot opens ForgotPassword. */
public class LoginTest extends AppTest {
    @Test
    public void rightPasswordOpensContactsOthersAreRefused() {
        Peltania.getInstance().savePWD("password1");
        Host.launch(Login.class);
        // The first attempt uses an empty field, so empty input is refused the same way as a wrong
        // password.
        click(R.id.btnLogin);
        assertEquals("Incorrect Password!", dialog());
        type(R.id.editPassword, "password2");
        click(R.id.btnLogin);
        assertEquals("Incorrect Password!", dialog());

        click(R.id.btnForgot);
        waitForScreen(ForgotPassword.class);
        click(R.id.btnBack);
        waitForScreen(Login.class);

        type(R.id.editPassword, "password1");
        click(R.id.btnLogin);
        waitForScreen(ContactList.class);
    }
}
