package com.peltania.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.peltania.app.Peltania;
import com.peltania.app.R;
import com.peltania.app.activities.Settings;
import com.peltania.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The six settings and their confirm dialogs. */
public class SettingsTest extends AppTest {
    @Test
    public void checkBoxesStoreTheirSettings() {
        Peltania app = Peltania.getInstance();
        app.createDefaultSettings();
        Host.launch(Settings.class);
        assertTrue(((CheckBox) view(R.id.cbNotificationTone)).isChecked());

        click(R.id.cbNotificationTone);
        click(R.id.cbNotificationVibrate);
        click(R.id.cbRequireLogin);
        click(R.id.cbShowPTStatusBar);
        assertFalse(app.getBoolPref(Peltania.PREFS_NOTIFICATION_TONE));
        assertFalse(app.getBoolPref(Peltania.PREFS_NOTIFICATION_VIBRATE));
        assertTrue(app.getBoolPref(Peltania.PREFS_REQUIRE_LOGIN));
        assertTrue(app.getBoolPref(Peltania.PREFS_SHOW_STATUS_BAR));

        click(R.id.cbShowExpiredMessages);
        assertEquals(Host.app().getString(R.string.show_expired_messages_instruction), dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(app.getBoolPref(Peltania.PREFS_SHOW_EXP_MSG));
        assertFalse(((CheckBox) view(R.id.cbShowExpiredMessages)).isChecked());
        click(R.id.cbShowExpiredMessages);
        assertEquals(Host.app().getString(R.string.show_expired_messages_instruction), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getBoolPref(Peltania.PREFS_SHOW_EXP_MSG));

        click(R.id.cbConfirmationTexting);
        assertTrue(dialog().startsWith("By turning on Confirmation Texting"));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.idle();
        assertFalse(((CheckBox) view(R.id.cbConfirmationTexting)).isChecked());
        assertFalse(app.getBoolPref(Peltania.PREFS_CONFIRMATION_MSG));
        click(R.id.cbConfirmationTexting);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getBoolPref(Peltania.PREFS_CONFIRMATION_MSG));

        click(R.id.btnDone);
        assertTrue(Host.top() == null);
    }
}
