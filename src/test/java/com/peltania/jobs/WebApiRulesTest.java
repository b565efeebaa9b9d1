package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.peltania.api.PTAPI;
import com.peltania.app.Peltania;
import com.peltania.app.model.enums.UsernameStatus;
import com.peltania.host.Peer;

import org.junit.Test;

/** PTAPI's answers when the web API refuses a call or cannot be reached. */
public class WebApiRulesTest extends AppTest {
    @Test
    public void refusedCallsGiveEmptyAnswers() throws Throwable {
        Peer taken = peer();
        Peltania app = Peltania.getInstance();
        PTAPI api = PTAPI.getInstance();
        assertEquals(UsernameStatus.PT_USERNAME_NOT_CHECKED, api.serviceCheckAvailUsername(""));
        assertEquals(UsernameStatus.PT_USERNAME_NOT_AVAILABLE, api.serviceCheckAvailUsername(taken.username));

        app.saveUsername(taken.username);
        app.saveDisplayName("Someone");
        assertEquals("", api.registerWithWebServer());
        assertNull(app.getPref(Peltania.PREFS_JID));

        app.savePref(Peltania.PREFS_JID, taken.jid);
        assertFalse(api.findJIDbyUsername("nobody").contains("\"jid\""));
        assertEquals("", api.updateUsername(taken.username));
        assertEquals(0, api.uploadPhoto("nobody", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertNull(api.downloadImage("999"));

        Peltania.BASE_WEB_URL_PREFIX = "http://127.0.0.1:9/v2";
        assertEquals("", api.makeAPICall(Peltania.BASE_WEB_URL_PREFIX + "/clients/username_check?username=x", null));
        assertEquals(UsernameStatus.PT_USERNAME_NOT_CHECKED, api.serviceCheckAvailUsername("someone"));
    }
}
