/*
 * Walks the Options screen for a registered user. The username is shown and can be copied to the
 * clipboard or shared. A rename, made by clicking Edit, typing and clicking Save, reaches both the
 * local display name and the web API. The Settings, Password and change-username screens open, and
 * the first two return to Options. Confirming log out ends on Login, with the require-login
 * preference set and the connection closed.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.Login;
import com.peltania.app.activities.Options;
import com.peltania.app.activities.Options_changeUsername;
import com.peltania.app.activities.PasswordSetup;
import com.peltania.app.activities.Settings;
import com.peltania.host.Host;
import com.peltania.host.Peer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Options screen. */
public class OptionsTest extends AppTest {
    @Test
    public void showsCopiesSharesRenamesAndOpensTheOtherScreens() throws Exception {
        String username = newUsername();
        register(username);
        click(R.id.btnOptions);
        waitForScreen(Options.class);
        assertEquals(username, text(R.id.etUsername));

        click(R.id.btnCopy);
        ClipboardManager clipboard = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(username, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.btnShare);
        // The share goes through a chooser; the share intent itself sits in its EXTRA_INTENT.
        Intent share = Host.lastToOtherApp().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("My Username is " + username));

        // The same button first enters edit mode and then saves, so it is clicked on both sides of
        // typing.
        click(R.id.btnEditSave);
        type(R.id.editName, "Renamed");
        click(R.id.btnEditSave);
        assertEquals("Renamed", Peltania.getInstance().getDisplayName());
        // The web API reply is checked as raw JSON text for the new nickname.
        assertTrue(nicknameOnWebApi(username).contains("\"nickname\":\"Renamed\""));

        click(R.id.btnSettings);
        waitForScreen(Settings.class);
        click(R.id.btnDone);
        waitForScreen(Options.class);
        click(R.id.btnPassword);
        waitForScreen(PasswordSetup.class);
        click(R.id.btnDone);
        waitForScreen(Options.class);
        click(R.id.btnRefresh);
        waitForScreen(Options_changeUsername.class);
    }

    @Test
    public void logOutDisconnectsAndAsksForThePassword() {
        register(newUsername());
        click(R.id.btnOptions);
        waitForScreen(Options.class);
        // The confirmation dialog this button opens logs out when accepted.
        click(R.id.btnFeatures);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForScreen(Login.class);
        assertTrue(Peltania.getInstance().getBoolPref(Peltania.PREFS_REQUIRE_LOGIN));
        assertFalse(Peltania.getInstance().getService().connection.isConnected());
    }

    /** What the web API tells another user about this one. */
    static String nicknameOnWebApi(String username) throws Exception {
        // Registers a second user named "asker" plus the username, so the lookup is made as
        // another client. The reply is returned as raw text.
        String asker = new org.json.JSONObject(Peer.api("/clients/register?username=asker" + username)).getString("jid");
        return Peer.api("/clients/client_info_for_username?username=asker" + username + "&jid=" + asker + "&target_username=" + username);
    }
}
