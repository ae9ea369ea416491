/*
 * Runs the app's launcher screen once under Robolectric with native graphics, so views draw real
 * pixels, after AppTestSupport.startStandIns. It builds MainActivity, lets pending work settle,
 * opens the drawer and shows the screen: AppTestSupport.describe's text goes to standard output,
 * and writePng saves the drawn window. If MainActivity started another activity, that activity is
 * built from the recorded intent and shown the same way; whatever it starts in turn is printed but
 * not built.
 */
package com.branetra.news;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the launcher activity under Robolectric with the stand-in servers
 * running, prints what the screen shows and the activity it starts next, and writes a PNG of each screen
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.startStandIns();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.settle();
        Intent next = AppTestSupport.nextStartedActivity();
        // the drawer as the menu button shows it
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppTestSupport.idle();
        show(main, "main");
        System.out.println("next activity started: " + (next == null ? "none" : next.getComponent().getClassName()));
        if (next != null) {
            // The class name from the intent is loaded and narrowed with asSubclass, because
            // buildActivity needs an Activity class.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            AppTestSupport.settle();
            show(activity, "next");
            next = AppTestSupport.nextStartedActivity();
            System.out.println("next activity started: " + (next == null ? "none" : next.getComponent().getClassName()));
        }
    }

    private static void show(Activity activity, String name) {
        System.out.println("=== screen: " + name + " ===");
        System.out.print(AppTestSupport.describe(activity));
        writePng(activity, name);
    }

    private static void writePng(Activity activity, String name) {
        try {
            View root = activity.getWindow().getDecorView();
            // A window that was never laid out has a size of 0, which createBitmap rejects, so 320
            // × 480 is used instead.
            int w = root.getWidth() > 0 ? root.getWidth() : 320;
            int h = root.getHeight() > 0 ? root.getHeight() : 480;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            // The result of mkdirs is not checked; if the directory is missing, opening the file
            // fails and the catch reports it.
            dir.mkdirs();
            File file = new File(dir, name + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen image: " + file.getPath());
        } catch (Throwable t) {
            System.out.println("no screen image (" + t + ")");
        }
    }
}
