package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.peltania.app.Peltania;
import com.peltania.app.activities.ContactList;
import com.peltania.app.activities.FirstTimeRun;
import com.peltania.app.activities.Login;
import com.peltania.app.activities.Splash;
import com.peltania.app.model.PTDatabase;
import com.peltania.host.Host;

import org.junit.Test;

/** Splash sends a first run to registration, a registered user to Login or the contacts. */
public class StartTest extends AppTest {
    @Test
    public void firstRunOpensRegistrationAndStoresDeviceId() {
        Host.launch(Splash.class);
        waitForScreen(FirstTimeRun.class);
        assertNotNull(Peltania.getInstance().getPref(Peltania.PREFS_DEVICE_ID));
    }

    @Test
    public void registeredUserOpensLoginOrContactsAndOldMessagesGo() {
        Peltania app = Peltania.getInstance();
        app.savePref(Peltania.PREFS_DEVICE_ID, "device");
        app.saveUsername("someone");
        app.saveBoolPref(Peltania.PREFS_REQUIRE_LOGIN, true);
        PTDatabase.getInstance().SQLUpdate("insert into chatmessage (textMessage) values ('old')");
        Host.launch(Splash.class);
        waitForScreen(Login.class);
        assertEquals(0, PTDatabase.getInstance().SQLQuery("select * from chatmessage").getCount());

        app.saveBoolPref(Peltania.PREFS_REQUIRE_LOGIN, false);
        Host.launch(Splash.class);
        waitForScreen(ContactList.class);
    }
}
