/*
 * Builds the app's launcher activity under Robolectric once StandIns.start has run, lets it work
 * for about three seconds, then draws its decor view into a PNG and prints the visible texts. The
 * items folder comes from the standin.items property, or else from a new empty temporary folder.
 * printTexts walks the same decor view that was drawn, so the printed texts match the saved
 * picture.
 */
package com.mobile.ks.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import standin.StandIns;

/**
 * The start (mvn test -Pstart [-Dstandin.items=FOLDER]): starts the stand-ins, then the launcher
 * activity that the manifest names, as Android would; runs it a few seconds, saves the screen to
 * target/screen.png and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String items = System.getProperty("standin.items");
        // A new temporary folder is empty, so when the property is unset no item can be found by
        // the site.
        StandIns.start(items != null ? Paths.get(items) : Files.createTempDirectory("items"));
        Context context = RuntimeEnvironment.getApplication();
        // This resolves the activity that the manifest marks MAIN/LAUNCHER. When the manifest
        // declares none, it returns null and the next line throws NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the window has a laid-out
        // decor view when it returns.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Thirty steps of 100 ms advance the main looper's clock about three seconds and wait the
        // same real time; idleFor runs only tasks due within each step, and the sleep lets other
        // threads finish work and post results back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        // At the w360dp-h640dp-xhdpi qualifier (2x density) the decor view is at most 720 by 1280
        // pixels. createBitmap throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist;
        // FileOutputStream does not create folders.
        Path png = Paths.get("target", "screen.png").toAbsolutePath();
        try (OutputStream out = new FileOutputStream(png.toFile())) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; screen saved to " + png);
        printTexts(screen);
        // records() returns a copy, so entries accepted later do not change what is printed.
        System.out.println("Log entries the maker's API took: " + StandIns.api().records());
    }

    /**
     * The walk is depth-first in child order. isShown is false for a view that is not VISIBLE, has
     * a hidden ancestor or is not attached, so a hidden group is skipped along with all its
     * children.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
