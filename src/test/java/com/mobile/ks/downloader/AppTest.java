/*
 * Base class for the Robolectric tests. Before each test it resets the app's static flags and
 * singletons by reflection and starts StandIns on a fresh items folder. Tests then write items
 * into that folder with addVideoItem, addPhotoItem or addItem. They use waitUntil to let
 * background threads and main-looper tasks finish before asserting.
 */
package com.mobile.ks.downloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.mobile.ks.downloader.util.DatabaseUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.StandIns;

/**
 * Shared set-up: the app's statics reset as for a new process, the stand-ins serving this test's
 * items, and helpers that make items and wait for the app's threads.
 */
public abstract class AppTest {
    /**
     * JUnit makes a new root for each test and deletes it afterwards, so one test's items and
     * files are not seen by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void resetAppAndStartStandIns() throws Exception {
        // Statics outlive a test within one JVM. Without these resets, a flag or a DatabaseUtil
        // _instance left by an earlier test would be reused here.
        setStatic(MainActivity.class, "isInstall", false);
        setStatic(DatabaseUtil.class, "_instance", null);
        // Giving FileProvider an empty sCache makes it build its path mappings again for this
        // test's directories.
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        StandIns.start(folder.newFolder("items").toPath());
    }

    /**
     * setAccessible is needed to write private static fields. A wrong field name throws
     * NoSuchFieldException, which fails the set-up.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20000 ms. Each round idles the main looper so posted tasks run, checks
        // the condition, then sleeps 20 ms to give other threads time. On timeout, fail throws. A
        // call with () -> true therefore runs the looper once and returns.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * The upload time, in epoch milliseconds, that every generated description carries.
     */
    public static final long UPLOAD_TIME = 1650002400000L;

    /** A video item whose short link code is name; extra lines override its description. */
    public String addVideoItem(String name, String extra) throws IOException {
        // extra is appended after the default lines, so a repeated key such as caption= or video=
        // comes last.
        addItem(name, description(name) + "cover=cover.jpg\nvideo=video.mp4\n" + extra,
                "avatar.jpg", "cover.jpg", "video.mp4");
        return "https://v.kuaishou.com/" + name;
    }

    /** A photo-set item with count images, 1.jpg to count.jpg. */
    public String addPhotoItem(String name, int count) throws IOException {
        // One slot for the avatar plus count slots for the images. For example, count 3 gives
        // avatar.jpg, 1.jpg, 2.jpg, 3.jpg, and images becomes "1.jpg,2.jpg,3.jpg".
        String[] media = new String[count + 1];
        media[0] = "avatar.jpg";
        StringBuilder images = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            media[i] = i + ".jpg";
            images.append(i == 1 ? "" : ",").append(media[i]);
        }
        addItem(name, description(name) + "images=" + images + "\n", media);
        return "https://v.kuaishou.com/" + name;
    }

    private static String description(String name) {
        // The caption mixes non-ASCII characters and a #tag, so tests can check how the app turns
        // a caption into a file name.
        return "code=" + name + "\nphotoId=photo_" + name + "\ncaption=Caption of " + name + " \u4f60\u597d #tag\n"
                + "timestamp=" + UPLOAD_TIME + "\nauthorId=author_" + name + "\nauthorName=Author " + name
                + "\navatar=avatar.jpg\n";
    }

    /** Writes an item for the site stand-in: its description lines and its media files. */
    public File addItem(String name, String description, String... mediaFiles) throws IOException {
        File dir = new File(folder.getRoot(), "items/" + name);
        dir.mkdirs();
        Files.write(new File(dir, "item.properties").toPath(), description.getBytes(StandardCharsets.UTF_8));
        // Each image is filled with its own colour so that images can be told apart by their
        // bytes. shade starts at 40 and rises by 60 per image, and Color accepts 0 to 255, so an
        // item can hold at most four images (40, 100, 160, 220).
        int shade = 40;
        for (String media : mediaFiles) {
            File file = new File(dir, media);
            if (media.endsWith(".mp4")) {
                // The video is a text holding the item name repeated 500 times, so each item's
                // video bytes differ and file comparisons can tell them apart.
                Files.write(file.toPath(), ("video bytes of " + name + " ").repeat(500).getBytes(StandardCharsets.UTF_8));
            } else {
                BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(new Color(shade, 120, 200));
                graphics.fillRect(0, 0, 120, 90);
                ImageIO.write(image, "jpg", file);
                shade += 60;
            }
        }
        return dir;
    }
}
