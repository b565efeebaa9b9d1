package com.peltania.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.peltania.app.Peltania;
import com.peltania.app.model.PTDatabase;
import com.peltania.app.service.PTService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The part of Android that Robolectric leaves out, in one place for the start example and the
 * tests: it starts the activities that the app asks for, delivers startService to the running
 * PTService (robolectric.bindRealServices creates it on bind and destroys it on the last unbind),
 * keeps the running task list on the resumed activity, and idles the main looper. start() points
 * the app at this machine's servers (stubs/servers.sh), and stands in for Android's media scanner,
 * which turns the file:// output of a camera intent into a content URI (MediaScanner).
 */
public final class Host {
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The intents that the app handed to other apps, such as a share chooser. */
    public static final List<Intent> toOtherApps = new ArrayList<>();
    /** Called with each activity that comes up. */
    public static Consumer<Activity> onScreen = a -> { };

    private Host() {
    }

    public static void start() throws Exception {
        Peltania.BASE_WEB_URL_PREFIX = System.getProperty("peltania.web");
        Peltania.XMPP_SERVER_CERTPLAIN = new String(Files.readAllBytes(Paths.get("target/servers/certplain"))).trim();
        // A new process opens the database anew.
        Field db = PTDatabase.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
        stack.clear();
        toOtherApps.clear();
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        MediaScanner scanner = new MediaScanner();
        scanner.attachInfo(app(), media);
        ShadowContentResolver.registerProviderInternal("media", scanner);
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.topActivity = a.getComponentName();
                shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                        .setTasks(Collections.singletonList(task));
            }

            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    public static Intent lastToOtherApp() {
        return toOtherApps.get(toOtherApps.size() - 1);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the launcher or another app would, then lets the app run. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        show(controller);
        idle();
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs what is posted to the main thread and does the host's part, until nothing is left. */
    @SuppressWarnings("unchecked")
    public static void idle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent service;
            while ((service = shadowOf(app()).getNextStartedService()) != null) {
                if (PTService.class.getName().equals(service.getComponent().getClassName())) {
                    shadowOf(Looper.getMainLooper()).idle();
                    PTService running = Peltania.getInstance().getService();
                    if (running != null) {
                        running.onStartCommand(service, 0, 1);
                    }
                }
                busy = true;
            }
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() == null || !app().getPackageName().equals(next.getComponent().getPackageName())) {
                    toOtherApps.add(next);
                    continue;
                }
                try {
                    show(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            ActivityController<? extends Activity> top = stack.peek();
            if (top != null && top.get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
                busy = true;
            }
        }
    }

    /** Lets the app run until the condition holds, or fails after the given time. */
    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The user leaves the app (Home): its screen is paused and stopped. */
    public static void background() {
        stack.peek().pause().stop();
    }

    /** The user comes back to the app's screen. */
    public static void foreground() {
        stack.peek().restart().resume();
        idle();
    }

    /** Hands a delivered intent to a service the way Android starts it. */
    public static <T extends Service> T deliver(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Ends the app's process: its screens, its service and its connection. */
    public static void stop() {
        boolean resumed = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.pop();
            c.get().finish();
            if (resumed) {
                c.pause().stop();
                resumed = false;
            }
            c.destroy();
        }
        Peltania.getInstance().doUnbindService();
        idle();
    }

    private static void show(ActivityController<? extends Activity> next) {
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null) {
            previous.pause();
        }
        stack.push(next);
        next.setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                stack.remove(previous);
                previous.destroy();
            }
        }
        onScreen.accept(next.get());
    }

    /** Stands in for Android's media scanner: its scan_file call answers with the file's URI. */
    private static final class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
