package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltania.app.R;
import com.peltania.app.activities.ForgotPassword;
import com.peltania.host.Host;

import org.junit.Test;

/** Job 4: the web API tells a known e-mail from an unknown one. */
public class ForgotPasswordTest extends AppTest {
    @Test
    public void knownAndUnknownEmailGetTheirDialogs() {
        String username = newUsername();
        register(username);
        Host.launch(ForgotPassword.class);
        type(R.id.editEMailPassword, username + "@mail.example");
        click(R.id.btnEMailPassword);
        assertEquals("Your password has been sent to the specified email address.", dialog());
        type(R.id.editEMailPassword, "nobody@mail.example");
        click(R.id.btnEMailPassword);
        assertTrue(dialog().startsWith("The email address you entered is not associated"));
        click(R.id.btnBack);
        assertTrue(Host.top() == null || !(Host.top() instanceof ForgotPassword));
    }
}
