/*
 * Opens the Disclaimer and Features screens, checks that each shows its full string resource, and
 * closes each with its button.
 */
package com.peltania.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.peltania.app.R;
import com.peltania.app.activities.Disclaimer;
import com.peltania.app.activities.Features;
import com.peltania.host.Host;

import org.junit.Test;

/** Disclaimer and Features show their text and close. */
public class InfoScreensTest extends AppTest {
    @Test
    public void disclaimerAndFeaturesOpenAndClose() {
        Host.launch(Disclaimer.class);
        assertTrue(shown().contains(Host.app().getString(R.string.disclaimer_text)));
        click(R.id.btnBack);
        // A null top activity means the closed screen was the only one open.
        assertTrue(Host.top() == null);
        Host.launch(Features.class);
        assertTrue(shown().contains(Host.app().getString(R.string.features_text)));
        click(R.id.btnDone);
        assertTrue(Host.top() == null);
    }

    /**
     * Collects the visible text of every view under the screen's root, so the check works however
     * the text is split across views.
     */
    static String shown() {
        android.view.View root = Host.top().findViewById(R.id.activityRoot);
        return shadowOf(root).innerText();
    }
}
