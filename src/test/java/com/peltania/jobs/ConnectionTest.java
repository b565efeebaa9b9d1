/*
 * Checks that the app recovers its XMPP connection for a registered user. After a forced
 * disconnect, the status bar shows "Connecting" and then "Connected", and a direct login with the
 * stored JID and password authenticates again. Sending the app to the background drops the
 * connection. Bringing it back must yield a different, authenticated service object.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.ContactList;
import com.peltania.app.service.PTService;
import com.peltania.host.Host;

import org.junit.Test;

/** The status bar, reconnecting, and the service's life in the background. */
public class ConnectionTest extends AppTest {
    @Test
    public void reconnectsAfterALossAndRebindsAfterBackground() throws Exception {
        register(newUsername());
        // The status-bar preference is saved before the launch, so the bar is visible for the text
        // checks that follow.
        Peltania.getInstance().saveBoolPref(Peltania.PREFS_SHOW_STATUS_BAR, true);
        Host.launch(ContactList.class);
        PTService service = Peltania.getInstance().getService();
        service.connection.disconnect();
        Host.idle();
        // Checked right after idling, before the reconnect has finished; waitForText then polls
        // until the bar reads "Connected".
        assertTrue(text(R.id.textStatusBar).startsWith("Connecting"));
        waitForText(R.id.textStatusBar, "Connected");
        assertEquals(View.VISIBLE, view(R.id.textStatusBar).getVisibility());
        waitUntil("the login", () -> service.connection.isAuthenticated());
        service.connection.disconnect();
        assertTrue(service.loginToXMPPServer(Peltania.getInstance().getPlainJID(), Peltania.getInstance().getPWD()));
        assertTrue(service.connection.isAuthenticated());

        Host.background();
        // The assertions below expect the app to have flagged itself as in the background and
        // closed the connection within this wait.
        Thread.sleep(2500);
        Host.idle();
        assertTrue(Peltania.getInstance().wasInBackground);
        assertFalse(service.connection.isConnected());
        Host.foreground();
        // The old service reference is kept so identity can be compared; the wait allows up to
        // 20000 ms for a new, logged-in service.
        Host.waitFor("a new service", () -> Peltania.getInstance().getService() != service
                && Peltania.getInstance().getService().connection.isAuthenticated(), 20000);
        assertNotSame(service, Peltania.getInstance().getService());
    }
}
