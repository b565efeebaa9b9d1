/*
 * Registers a user, opens Options and walks through a username change: typed input is filtered, a
 * name held by another peer is refused with a toast, and a free name is applied both locally and
 * on the web API. Afterwards the web API reports the old name as free and the new one as taken.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.Options;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Options_changeUsername checks the new name and changes it on the web API. */
public class ChangeUsernameTest extends AppTest {
    @Test
    public void takenNameIsRefusedFreeNameIsChanged() throws Exception {
        String old = newUsername();
        register(old);
        Peer other = peer();
        click(R.id.btnOptions);
        waitForScreen(Options.class);
        click(R.id.btnRefresh);
        // Text typed with a composing span, as a keyboard types it, is still filtered: the hyphen
        // is dropped and the letters lowercased, so "Bad-Name" reads back as "badname".
        typeComposing(R.id.et_username, "Bad-Name");
        assertEquals("badname", text(R.id.et_username));
        type(R.id.et_username, other.username);
        waitForText(R.id.tv_username_feedback, Host.app().getString(R.string.lbl_username_not_available));
        click(R.id.btnRegisUsername0);
        assertTrue(ShadowToast.showedToast(Host.app().getString(R.string.lbl_username_try_another)));

        String wanted = newUsername();
        type(R.id.et_username, wanted);
        waitForText(R.id.tv_username_feedback, Host.app().getString(R.string.lbl_username_available));
        click(R.id.btnRegisUsername0);
        waitForScreen(Options.class);
        assertEquals(wanted, Peltania.getInstance().getUsername());
        assertEquals(wanted, text(R.id.etUsername));
        assertTrue(Peer.api("/clients/username_check?username=" + old).contains("ok"));
        assertTrue(Peer.api("/clients/username_check?username=" + wanted).contains("failed"));
    }
}
