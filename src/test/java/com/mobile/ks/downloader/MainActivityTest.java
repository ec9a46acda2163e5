/*
 * Exercises the launch-time work of MainActivity and its menu and input controls under
 * Robolectric. Launch tests preset AppSetting flags to choose which startup step runs, then wait
 * for its side effect: registration of the install, a database upgrade that moves old video rows
 * into the media table, or a scan of the download folder that lists files already in it. The other
 * tests drive the toolbar menu, clipboard auto-paste, the tips and sharing, and read the started
 * intents back from the shadow activity.
 */
package com.mobile.ks.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mobile.ks.downloader.activity.AboutActivity;
import com.mobile.ks.downloader.activity.HelpActivity;
import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.DatabaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
    /**
     * The application context is used for the settings, clipboard and database calls, so they
     * reach the same stores the activity uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsInputParseButtonAndMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.findViewById(R.id.input_url).isShown());
        assertTrue(activity.findViewById(R.id.parser_button).isShown());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar menu has exactly four items, among them the help, about, paste and share
        // items used below.
        assertEquals(4, toolbar.getMenu().size());
    }

    @Test
    public void firstLaunchRegistersTheInstall() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> AppSetting.getInstall(context));
        // Registration stores a non-empty UID along with an access key and an access token of 32
        // characters each.
        assertFalse(AppSetting.getUID(context).isEmpty());
        assertEquals(32, AppSetting.getAccessKey(context).length());
        assertEquals(32, AppSetting.getAccessToken(context).length());
    }

    @Test
    public void helpAndAboutOpenFromTheMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_help, 0);
        // getNextStartedActivity removes the intent it returns, so each later assertion sees only
        // the activity started since.
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.url_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Builds AboutActivity from the captured intent to check the screen the user would land
        // on.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView title = aboutActivity.findViewById(R.id.about_title);
        assertEquals("Short Video Downloader 1.0.9", title.getText().toString());
    }

    @Test
    public void launchMovesOldVideoRowsIntoTheMediaTable() throws Exception {
        AppSetting.setInstall(context, true);
        // With install and conversion preset, the database upgrade is the startup step this test
        // waits on.
        AppSetting.setConvertDatabase(context, true);
        Media old = new Media();
        for (String field : new String[]{"FileName", "FilePath", "ThumbnailPath", "ShortUrl", "UserId", "UserName",
                "UserAvatarPath", "BgmPath", "CoverImagePath"}) {
            // Fills the nine string fields through their setters by reflection, each with old
            // followed by the field name, so the moved row can be traced.
            Media.class.getMethod("set" + field, String.class).invoke(old, "old " + field);
        }
        // addVideoItem writes to the old video table that the upgrade reads from.
        DatabaseUtil.getInstance(context).addVideoItem(old);

        Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> "Database upgraded".equals(ShadowToast.getTextOfLatestToast()));
        // The moved row must be the only row and must keep its file name; queryVideoList2 is
        // called with the same arguments throughout these tests.
        List<Media> moved = DatabaseUtil.getInstance(context).queryVideoList2(1, 15, -1);
        assertEquals(1, moved.size());
        assertEquals("old FileName", moved.get(0).getFileName());
        // Rows moved from the old table come out marked as videos, and the upgrade flag is set
        // afterwards.
        assertTrue(moved.get(0).isVideo());
        assertTrue(AppSetting.getUpgradeDatabase(context));
    }

    @Test
    public void launchAfterAnUpdateListsTheVideosAlreadyInTheDownloadFolder() throws Exception {
        AppSetting.setInstall(context, true);
        // The download folder sits under the app's external Movies directory, where the conversion
        // scan looks for existing files.
        File downloads = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "kuaishou");
        downloads.mkdirs();
        File old = new File(downloads, "old clip.mp4");
        Files.write(old.toPath(), "old video".getBytes());

        Robolectric.setupActivity(MainActivity.class);
        // The first launch runs the conversion and sets the convert flag.
        waitUntil(() -> AppSetting.getConvertDatabase(context));
        // isInstall is a static field of MainActivity that outlives the first activity, so it is
        // reset before the second launch.
        setStatic(MainActivity.class, "isInstall", false);
        Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> DatabaseUtil.getInstance(context).queryVideoList2(1, 15, -1).size() == 1);
        Media listed = DatabaseUtil.getInstance(context).queryVideoList2(1, 15, -1).get(0);
        // The listed name drops the .mp4 extension, while the stored path stays absolute.
        assertEquals("old clip", listed.getFileName());
        assertEquals(old.getAbsolutePath(), listed.getFilePath());
        assertTrue(listed.isVideo());
    }

    @Test
    public void conversionToastsWhenTheDownloadFolderCannotBeMade() throws Exception {
        AppSetting.setInstall(context, true);
        // An empty file is written where the download folder should be, so the folder cannot be
        // made as a directory.
        Files.write(new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "kuaishou").toPath(), new byte[0]);
        Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> "Create Dir failed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void resumePastesAClipboardLinkWhileAutoPasteIsOn() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds a link among other words; the whole clip text, not just the link, ends up
        // in the input.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Watch https://v.kuaishou.com/abc123 now"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs pending main-thread work, which the paste needs before the input is read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        EditText input = activity.findViewById(R.id.input_url);
        assertEquals("Watch https://v.kuaishou.com/abc123 now", input.getText().toString());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Auto-paste starts on, and the paste item turns it off.
        assertTrue(toolbar.getMenu().findItem(R.id.action_paste).isChecked());
        toolbar.getMenu().performIdentifierAction(R.id.action_paste, 0);
        assertFalse(toolbar.getMenu().findItem(R.id.action_paste).isChecked());
        input.setText("");
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://v.kuaishou.com/other1"));
        // With auto-paste off, a new clip followed by pause and resume leaves the cleared input
        // empty.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void tipsFillTheSampleLinkAndClearEmptiesTheInput() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText input = activity.findViewById(R.id.input_url);
        input.setText("no link here");
        // Parsing text with no link shows the tips, which then act as a button.
        activity.findViewById(R.id.parser_button).performClick();
        activity.findViewById(R.id.url_tips).performClick();
        // Clicking the tips puts the sample link into the input.
        assertEquals("https://v.kuaishou.com/dPvWPn", input.getText().toString());
        View clear = activity.findViewById(R.id.input_clear);
        // The clear button shows once the input has text.
        assertTrue(clear.isShown());
        clear.performClick();
        assertEquals("", input.getText().toString());
    }

    @Test
    public void shareFromTheMenuOpensTheChooserWithTheShareText() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT, and its text is the share_app_content
        // string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_app_content), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
