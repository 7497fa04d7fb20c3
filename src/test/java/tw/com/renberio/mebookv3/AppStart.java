/*
 * Starts StandInServer and launches the app's launcher activity through Robolectric, then reports
 * what its first screen shows. The package manager gives the launch intent, whose component names
 * the class to build. Once the main looper is idle, collect walks the decor view for visible text
 * and save renders the same view to a PNG. The server is stopped in finally, so the port is free
 * even when an assertion fails.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tw.com.renberio.server.StandInServer;

/**
 * The start: the stand-in server on 127.0.0.1:8765, then the app launched as Android launches it
 * (the manifest's MAIN/LAUNCHER activity, found through the package manager, created, started and
 * resumed). Prints what the screen shows and saves it as target/screenshots/start.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(StandInServer.PORT);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
            // The launch intent names the class only as a string, so it is loaded and checked to
            // be an Activity before Robolectric can build it.
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            // Runs work the activity posted during setup, so the views printed below already show
            // its effect.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Launched " + cls.getName());
            System.out.println("Title: " + title(activity));
            View decor = activity.getWindow().getDecorView();
            List<String> shown = new ArrayList<>();
            collect(decor, shown);
            for (String line : shown) System.out.println("  " + line);
            System.out.println("Screen: " + save(decor, new File("target/screenshots/start.png")));

            assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
            // An empty list means no visible text anywhere on screen, not just a missing title.
            assertFalse("the launcher activity shows nothing", shown.isEmpty());
        } finally {
            server.stop();
        }
    }

    /** The action bar's title where there is one, else the window's. */
    private static CharSequence title(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) return bar.getTitle();
        }
        if (activity.getActionBar() != null) return activity.getActionBar().getTitle();
        return activity.getTitle();
    }

    /** Each shown TextView's text in tree order, buttons marked. */
    private static void collect(View view, List<String> out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank or whitespace-only text adds nothing.
            if (text != null && text.toString().trim().length() > 0) {
                // A Button is a TextView, so it arrives here and is wrapped in brackets; newlines
                // become spaces so each entry prints on one line.
                out.add((view instanceof Button ? "[" + text + "]" : text.toString()).replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the view into a bitmap and writes it as PNG. */
    private static File save(View view, File file) throws Exception {
        // Sized to the laid-out decor; under the NATIVE graphics mode the draw produces real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/screenshots on the first run; an existing folder is left as it is.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
