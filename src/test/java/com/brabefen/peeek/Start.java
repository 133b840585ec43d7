/*
 * Launch harness, not a test, that boots the app in Robolectric and opens the launcher activity
 * named by the package's launch intent. It reports whether that activity started another screen
 * and draws the activity's window into target/screen.png. Finally it creates, binds and connects
 * NotificationListener and prints its connected flag. All results go to standard output.
 */
package com.brabefen.peeek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric as Android does: `mvn test -Dtest=Start`. It is not a test, and
 * the plain test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application created: " + app.getClass().getName());

        // The launcher class comes from the manifest's launch intent; if there is none, launch is
        // null and the next line throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        System.out.println("Launcher activity opened: " + activity.getClass().getName());
        // Without notification access, SettingsActivity starts the system's access screen, and
        // that intent shows up here.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null)
            System.out.println("It opened the system's screen: " + next.getAction());

        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's size after setup; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target folder must
        // already exist for the stream to open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());

        NotificationListener listener =
                Robolectric.buildService(NotificationListener.class).create().bind().get();
        listener.onListenerConnected();
        System.out.println("NotificationListener bound and connected: "
                + NotificationListener.connected);
    }
}
