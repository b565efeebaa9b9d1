/*
 * Runs the Forgot Password screen against the web API. Each request shows a progress dialog at
 * once and answers later with a new dialog, which the test waits for. A registered user's e-mail
 * gets the sent message, an unknown one gets the not-associated message, and an unreachable server
 * gets the failure message. Back then leaves the screen.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ForgotPassword;
import com.peltania.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The web API tells a known e-mail from an unknown one, off the UI thread. */
public class ForgotPasswordTest extends AppTest {
    @Test
    public void knownAndUnknownEmailGetTheirDialogs() {
        String username = newUsername();
        register(username);
        Host.launch(ForgotPassword.class);
        type(R.id.editEMailPassword, username + "@mail.example");
        view(R.id.btnEMailPassword).performClick();
        // The progress dialog is already showing right after the click, so the request runs while
        // the UI thread is free.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitUntil("the answer", () -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        assertEquals("Your password has been sent to the specified email address.", dialog());
        type(R.id.editEMailPassword, "nobody@mail.example");
        click(R.id.btnEMailPassword);
        waitUntil("the answer", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(dialog().startsWith("The email address you entered is not associated"));

        // Pointing the base URL at port 9 on the loopback address makes the request fail, and the
        // progress dialog must be dismissed before the error dialog.
        Peltania.BASE_WEB_URL_PREFIX = "http://127.0.0.1:9/v2";
        view(R.id.btnEMailPassword).performClick();
        Dialog unanswered = ShadowDialog.getLatestDialog();
        waitUntil("the failure", () -> ShadowDialog.getLatestDialog() != unanswered);
        assertFalse(unanswered.isShowing());
        assertEquals("The e-mail could not be sent. Please try again.", dialog());
        click(R.id.btnBack);
        assertTrue(Host.top() == null || !(Host.top() instanceof ForgotPassword));
    }
}
