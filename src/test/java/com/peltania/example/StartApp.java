package com.peltania.example;

import android.app.Activity;
import android.content.Intent;

import com.peltania.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does: the manifest's launcher activity, with Peltania as the
 * application, and prints each screen that comes up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host.start();
        Host.onScreen = screen -> System.out.println("Screen: " + screen.getClass().getSimpleName());
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity first = Host.launch((Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
        Host.waitFor("the screen after " + first.getClass().getSimpleName(), () -> Host.top() != first, 15000);
        Host.stop();
    }
}
