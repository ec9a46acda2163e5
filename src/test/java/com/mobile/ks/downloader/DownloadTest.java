/*
 * Drives MainActivity's download button for items written into the temporary folder. Each test
 * looks a link up, presses the button, then checks the tips text, the button label, the files in
 * the app's download folder and the rows DatabaseUtil returns. A video lands as md5(link).mp4 and
 * a photo set as image_md5(link)_n.jpeg, with one row per link. Cancelled or failed downloads
 * leave no row.
 */
package com.mobile.ks.downloader;

import static com.mobile.ks.downloader.LookupTest.launchRegistered;
import static com.mobile.ks.downloader.LookupTest.lookUp;
import static com.mobile.ks.downloader.LookupTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.ks.downloader.activity.PhotoActivity;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.MD5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {

    /**
     * Grants the storage permission first, so pressing download starts downloading instead of
     * showing the refused-permission toast.
     */
    private MainActivity lookedUp(String link) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return lookedUpWithoutStorage(link);
    }

    private MainActivity lookedUpWithoutStorage(String link) throws Exception {
        // Waits until content_layout is shown, which marks the lookup as finished, before handing
        // the activity back.
        MainActivity activity = launchRegistered();
        lookUp(activity, link);
        waitUntil(() -> activity.findViewById(R.id.content_layout).isShown());
        return activity;
    }

    /** Every text the download tips show from now on. */
    private static List<String> tipsShown(MainActivity activity) {
        // Records each text the tips view receives after this call, in order. Tests call it after
        // the lookup, so the lookup's own messages are left out.
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.doc_tips)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    private static File downloadDir(MainActivity activity) {
        // The app's download folder, a fixed subfolder of its external Movies directory.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "kuaishou");
    }

    private static List<Media> rows(MainActivity activity) {
        // The first page of up to 15 saved rows. Each test here makes at most two rows.
        return DatabaseUtil.getInstance(activity).queryVideoList2(1, 15, -1);
    }

    @Test
    public void videoDownloadsSavesARowAndOpensTheFile() throws Exception {
        String link = addVideoItem("dl1", "");
        MainActivity activity = lookedUp(link);
        List<String> tips = tipsShown(activity);
        Button button = activity.findViewById(R.id.downloadBtn);
        button.performClick();
        // The label switches to "Open file" once the file is complete. The row and the avatar are
        // checked separately further down.
        waitUntil(() -> button.getText().toString().equals("Open file"));

        // The first recorded tip is the start message. A 100% progress text appears somewhere
        // after it, and the final tip reads "Downloaded".
        assertEquals("Start downloading\u2026", tips.get(0));
        assertTrue(tips.contains("Downloading 100.0%"));
        assertEquals("Downloaded", text(activity, R.id.doc_tips));
        // The file is named by the MD5 of the share link, and its bytes must equal the item's
        // video.mp4 exactly.
        File video = new File(downloadDir(activity), MD5.md5(link) + ".mp4");
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "items/dl1/video.mp4").toPath()),
                Files.readAllBytes(video.toPath()));
        // The avatar is saved under Pictures, named by the MD5 of the author's name. It and the
        // row can be written after the label flips, hence the second wait.
        File avatar = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "avatar_" + MD5.md5("Author dl1") + ".jpg");
        waitUntil(() -> rows(activity).size() == 1 && avatar.length() > 0);
        Media row = rows(activity).get(0);
        assertEquals(link, row.getShortUrl());
        assertTrue(row.isVideo());
        // The row's name is the caption with the '#' of the hashtag dropped and a trailing space
        // after the tag.
        assertEquals("Caption of dl1 \u4f60\u597d tag ", row.getFileName());
        assertEquals(video.length(), row.getFileSize());
        assertEquals("Author dl1", row.getUserName());

        button.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        assertEquals("content://com.mobile.ks.downloader.fileprovider/movies/kuaishou/" + video.getName(),
                open.getData().toString());

        // Looking up the same link again resets the button to Download. Downloading again must
        // reuse the existing row, keeping the same id and a single row, and store a thumbnail path
        // named by the MD5 of the video's path.
        lookUp(activity, link);
        waitUntil(() -> button.getText().toString().equals("Download") && activity.findViewById(R.id.parser_button).isEnabled());
        button.performClick();
        waitUntil(() -> button.getText().toString().equals("Open file"));
        // The count is already 1 from the first download, so without this pause the next wait
        // could pass before the repeat's row update had run.
        Thread.sleep(1000);
        waitUntil(() -> rows(activity).size() == 1 && rows(activity).get(0).getId() == row.getId());
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), MD5.md5(video.getPath()) + ".jpg").getPath(),
                rows(activity).get(0).getThumbnailPath());
    }

    @Test
    public void aSecondDownloadBeforeTheFirstIsSavedKeepsEachItsOwnRow() throws Exception {
        String first = addVideoItem("dl5", "");
        String second = addVideoItem("dl6", "");
        MainActivity activity = lookedUp(first);
        Button button = activity.findViewById(R.id.downloadBtn);
        button.performClick();
        waitUntil(() -> button.getText().toString().equals("Open file"));
        lookUp(activity, second);
        // The nickname switching to the second author shows that the second lookup has finished
        // and the button now belongs to it.
        waitUntil(() -> text(activity, R.id.nickname).equals("Nickname: Author dl6"));
        button.performClick();

        // The second download starts while the first row may not be saved yet. Each row must keep
        // its own size, so the first link's row must match the first file's length.
        waitUntil(() -> rows(activity).size() == 2);
        File firstVideo = new File(downloadDir(activity), MD5.md5(first) + ".mp4");
        assertEquals(firstVideo.length(), rows(activity).stream()
                .filter(row -> row.getShortUrl().equals(first)).findFirst().get().getFileSize());
    }

    @Test
    public void aCaptionWithoutWordsNamesTheDownloadByAuthorAndUploadTime() throws Exception {
        // A local-time upload time; the expected name gives it as year, month, day, hour and
        // minute digits.
        long afternoon = new GregorianCalendar(2022, Calendar.APRIL, 15, 15, 30).getTimeInMillis();
        // "!!!" has no letters or digits, so the name falls back to the author's name, an
        // underscore and the upload time.
        String link = addVideoItem("dl7", "caption=!!!\ntimestamp=" + afternoon + "\n");
        MainActivity activity = lookedUp(link);
        activity.findViewById(R.id.downloadBtn).performClick();
        waitUntil(() -> rows(activity).size() == 1);
        assertEquals("Author dl7_202204151530", rows(activity).get(0).getFileName());
    }

    @Test
    public void cancelStopsTheDownloadWithoutARow() throws Exception {
        String link = addVideoItem("dl2", "");
        // Replaces the video with 8 << 20 = 8388608 zero bytes, so the download is still running
        // when cancel is pressed.
        Files.write(new File(folder.getRoot(), "items/dl2/video.mp4").toPath(), new byte[8 << 20]);
        MainActivity activity = lookedUp(link);
        Button button = activity.findViewById(R.id.downloadBtn);
        button.performClick();
        // While a download runs the button reads Cancel. The checks below follow the second press
        // with no looper idling, so cancelling updates the tips and the label right away.
        assertEquals("Cancel", button.getText().toString());
        button.performClick();

        assertEquals("Download canceled", text(activity, R.id.doc_tips));
        assertEquals("Download", button.getText().toString());
        // The pause and one looper pass let any late background work finish, so the check also
        // covers a row written afterwards. checkItemExist gives -1 for a link with no row.
        Thread.sleep(1000);
        waitUntil(() -> true);
        assertEquals(-1, DatabaseUtil.getInstance(activity).checkItemExist(link));
    }

    @Test
    public void photoSetDownloadsEveryImageIntoOneRow() throws Exception {
        String link = addPhotoItem("ps1", 3);
        MainActivity activity = lookedUp(link);
        List<String> tips = tipsShown(activity);
        Button button = activity.findViewById(R.id.downloadBtn);
        button.performClick();
        waitUntil(() -> button.getText().toString().equals("Open file"));

        // Each image's tips carry an "(n/total)" prefix. The second image's start message must
        // appear, and the final tip is "(3/3)Downloaded" with no space.
        assertTrue(tips.contains("(2/3) Start downloading\u2026"));
        assertEquals("(3/3)Downloaded", text(activity, R.id.doc_tips));
        for (int i = 1; i <= 3; i++) {
            // Images are saved as image_md5(link)_index.jpeg with index from 1, and each must
            // equal its source byte for byte.
            File image = new File(downloadDir(activity), "image_" + MD5.md5(link) + "_" + i + ".jpeg");
            assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "items/ps1/" + i + ".jpg").toPath()),
                    Files.readAllBytes(image.toPath()));
        }
        List<Media> rows = rows(activity);
        assertEquals(1, rows.size());
        // The single row's mediaData JSON holds total and a media_list with one file_path per
        // image, in order.
        JSONObject mediaData = new JSONObject(rows.get(0).getMediaData());
        assertEquals(3, mediaData.getInt("total"));
        JSONArray list = mediaData.getJSONArray("media_list");
        assertEquals(3, list.length());
        assertTrue(list.getJSONObject(2).getString("file_path").endsWith("_3.jpeg"));

        // Opening a photo set starts PhotoActivity with the row's mediaData as an extra, not a
        // view intent.
        button.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(rows.get(0).getMediaData(), open.getStringExtra("mediaData"));
    }

    @Test
    public void aPhotoTheSiteLacksIsSkippedAndTheOthersAreKept() throws Exception {
        String link = addPhotoItem("ps2", 3);
        // Without 2.jpg the second image fails, but the download goes on. media_list then has two
        // entries, and the second is image _3.
        new File(folder.getRoot(), "items/ps2/2.jpg").delete();
        MainActivity activity = lookedUp(link);
        Button button = activity.findViewById(R.id.downloadBtn);
        button.performClick();
        waitUntil(() -> button.getText().toString().equals("Open file"));

        JSONArray list = new JSONObject(rows(activity).get(0).getMediaData()).getJSONArray("media_list");
        assertEquals(2, list.length());
        File third = new File(list.getJSONObject(1).getString("file_path"));
        assertEquals("image_" + MD5.md5(link) + "_3.jpeg", third.getName());
        assertTrue(third.length() > 0);
    }

    @Test
    public void cancelledPhotoSetDoesNotStartAgain() throws Exception {
        String link = addPhotoItem("ps3", 3);
        MainActivity activity = lookedUp(link);
        Button button = activity.findViewById(R.id.downloadBtn);
        button.performClick();
        // Waits for the first image's tips, then records from here. Cancelling must keep the
        // remaining images from starting, so no "Start downloading" tip appears and no row is
        // saved.
        waitUntil(() -> text(activity, R.id.doc_tips).startsWith("(1/3)"));
        List<String> tips = tipsShown(activity);
        button.performClick();

        Thread.sleep(2000);
        waitUntil(() -> true);
        assertFalse(tips.stream().anyMatch(tip -> tip.contains("Start downloading")));
        assertEquals(-1, DatabaseUtil.getInstance(activity).checkItemExist(link));
    }

    @Test
    public void missingVideoShowsDownloadFailed() throws Exception {
        // video=missing.mp4 names a file the item lacks, so the fetch fails. The button goes back
        // to Download and no row is kept.
        String link = addVideoItem("dl3", "video=missing.mp4\n");
        MainActivity activity = lookedUp(link);
        Button button = activity.findViewById(R.id.downloadBtn);
        button.performClick();
        waitUntil(() -> text(activity, R.id.doc_tips).equals("Download failed"));
        assertEquals("Download", button.getText().toString());
        assertEquals(-1, DatabaseUtil.getInstance(activity).checkItemExist(link));
    }

    @Test
    public void refusedStoragePermissionShowsTheRefuseToast() throws Exception {
        String link = addVideoItem("dl4", "");
        // Without the granted permission, the press only shows the toast. It is read straight
        // after the click, so the toast appears during the click itself.
        MainActivity activity = lookedUpWithoutStorage(link);
        activity.findViewById(R.id.downloadBtn).performClick();
        assertEquals("Storage permission was refused", ShadowToast.getTextOfLatestToast());
    }
}
