package org.zenvevex.neshan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;

import stub.server.StandInServer;

/**
 * Starts the app as Android does: the stand-in server on loopback, then the launcher activity, then the screen it opens.
 */
public final class TestApp {

    private static StandInServer server;

    private TestApp() {
    }

    public static synchronized StandInServer server() {
        if (server == null) server = StandInServer.start(0);
        return server;
    }

    public static ActivityController<MainActivity2> launch() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<MainActivity2> main = Robolectric.buildActivity(MainActivity2.class, next).setup();
        idle();
        return main;
    }

    /** Runs what the app's background threads posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
