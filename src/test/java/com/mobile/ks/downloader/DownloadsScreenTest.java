/*
 * Tests the downloads screen, DownloadedVideoActivity, on rows inserted straight into the
 * database. Their files are written the way the download threads leave them. Each test opens the
 * screen through MainActivity's open-file button. It then reads row views from the list's adapter
 * or picks an entry in an item's menu, and checks the started intent, clipboard, toast, dialog,
 * table and folders. Rows are listed newest first, so the last item added sits at position 0.
 */
package com.mobile.ks.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.ks.downloader.activity.DownloadedVideoActivity;
import com.mobile.ks.downloader.activity.PhotoActivity;
import com.mobile.ks.downloader.adapter.MediaFileAdapter;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.ImageUtil;
import com.mobile.ks.downloader.util.MD5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder the app downloads into. pictures holds the thumbnails, each named by the MD5 of
     * its row's file path.
     */
    private final File downloads = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "kuaishou");
    private final File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    /** A downloaded video's file and row, as DownloadThread leaves them. */
    private Media addVideoRow(String name, String shortUrl) throws Exception {
        downloads.mkdirs();
        // Named by the MD5 of the item name, so any name, even one holding ':' or '/', gives a
        // valid file name.
        File file = new File(downloads, MD5.md5(name) + ".mp4");
        Files.write(file.toPath(), ("video " + name).repeat(300).getBytes());
        Media media = row(name, shortUrl, file.getPath());
        media.setVideo(true);
        // 65000 ms, which the list shows as "01:05".
        media.setVideoDuration(65000);
        media.setFileSize(file.length());
        media.setMediaData("{\"media_id\":\"" + name + "\",\"is_video\":true}");
        return insert(media);
    }

    /** A downloaded photo set's images and row, as DownloadPhotoThread leaves them. */
    private Media addPhotoRow(String name, int count) throws Exception {
        // addItem with an empty description writes only the source images 1.jpg to count.jpg into
        // the items folder. They are copied into the download folder below.
        File source = addItem(name, "", java.util.stream.IntStream.rangeClosed(1, count)
                .mapToObj(i -> i + ".jpg").toArray(String[]::new));
        downloads.mkdirs();
        JSONArray list = new JSONArray();
        for (int i = 1; i <= count; i++) {
            File image = new File(downloads, "image_" + MD5.md5(name) + "_" + i + ".jpeg");
            Files.copy(new File(source, i + ".jpg").toPath(), image.toPath());
            list.put(new JSONObject().put("file_path", image.getPath()).put("is_video", false));
        }
        // A photo set's row points its filePath at the first image, so its thumbnail name derives
        // from that image's path.
        Media media = row(name, "https://v.kuaishou.com/" + name, list.getJSONObject(0).getString("file_path"));
        // Type 1 is what the screen treats as a photo set: tapping it opens PhotoActivity with
        // mediaData.
        media.setType(1);
        media.setMediaData(new JSONObject().put("total", count).put("media_list", list).toString());
        return insert(media);
    }

    /**
     * Fills the fields both kinds share. The avatar, bgm and cover paths are empty strings. The
     * thumbnail path is the MD5 of filePath under pictures, which the list writes and delete
     * removes.
     */
    private Media row(String name, String shortUrl, String filePath) {
        Media media = new Media();
        media.setFileName("Title " + name);
        media.setFilePath(filePath);
        media.setThumbnailPath(new File(pictures, MD5.md5(filePath) + ".jpg").getPath());
        media.setShortUrl(shortUrl);
        media.setUserId("id_" + name);
        media.setUserName("Author " + name);
        media.setUserAvatarPath("");
        media.setBgmPath("");
        media.setCoverImagePath("");
        return media;
    }

    private Media insert(Media media) throws InterruptedException {
        // After inserting, reads page 1 with one row, the newest, to return the Media as stored,
        // with its id. The short pause keeps inserts apart so that row is the one just added.
        DatabaseUtil.getInstance(context).addVideoItem2(media);
        Thread.sleep(5);
        return DatabaseUtil.getInstance(context).queryVideoList2(1, 1, -1).get(0);
    }

    private DownloadedVideoActivity openDownloads() {
        // The permission is granted before MainActivity starts. The intent the open-file button
        // starts is replayed to build the screen, so it gets whatever extras MainActivity sets.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.open_file_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DownloadedVideoActivity.class, intent).setup().get();
    }

    private static ListView list(DownloadedVideoActivity activity) {
        return activity.findViewById(R.id.list_view);
    }

    private static String rowText(ListView listView, int position, int id) {
        // getView with a null convertView inflates a new view for that position. The check
        // therefore does not depend on which rows the ListView has laid out.
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void itemMenu(ListView listView, int position, int action) {
        // Tapping a row's file_view shows the item menu as an AlertDialog. clickOnItem then picks
        // entry action by index, from 0 for share to 5 for delete all.
        listView.getAdapter().getView(position, null, listView).findViewById(R.id.file_view).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    @Test
    public void downloadsAreListedNewestFirstWithTheirDetails() throws Exception {
        Media video = addVideoRow("v1", "https://v.kuaishou.com/v1");
        Media photos = addPhotoRow("p1", 2);
        DownloadedVideoActivity activity = openDownloads();
        ListView listView = list(activity);

        // The photo set was added last, so it is row 0 and the video is row 1.
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Title p1", rowText(listView, 0, R.id.file_name));
        // For a photo set the duration field shows its image count, here 2.
        assertEquals("2", rowText(listView, 0, R.id.video_duration));
        // The user field shows the name, a space, '@' and the user id.
        assertEquals("Author p1 @id_p1", rowText(listView, 0, R.id.user_name));
        // The list writes the photo set's thumbnail, named by the MD5 of its first image's path.
        assertTrue(new File(pictures, MD5.md5(photos.getFilePath()) + ".jpg").length() > 0);
        assertEquals("Title v1", rowText(listView, 1, R.id.file_name));
        // The size goes through Formatter.formatFileSize, so the expected text follows the
        // device's locale.
        assertEquals(Formatter.formatFileSize(context, video.getFileSize()), rowText(listView, 1, R.id.file_size));
        assertEquals("01:05", rowText(listView, 1, R.id.video_duration));
        // The header names the download folder.
        assertEquals("Folder: " + downloads.getPath(), ((TextView) activity.findViewById(R.id.file_path)).getText().toString());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // 17 rows: the first page holds 15. Selecting position 14 reaches the end and loads the
        // other 2, leaving the oldest, page0, last at 16.
        for (int i = 0; i < 17; i++) {
            addVideoRow("page" + i, "");
        }
        DownloadedVideoActivity activity = openDownloads();
        ListView listView = list(activity);
        assertEquals(15, listView.getAdapter().getCount());
        listView.setSelection(14);
        waitUntil(() -> listView.getAdapter().getCount() == 17);
        assertEquals("Title page0", rowText(listView, 16, R.id.file_name));
    }

    @Test
    public void tappingARowOpensTheVideoOrThePhotos() throws Exception {
        Media video = addVideoRow("v2", "");
        Media photos = addPhotoRow("p2", 2);
        DownloadedVideoActivity activity = openDownloads();
        ListView listView = list(activity);

        // Position 0 is the photo set and opens PhotoActivity with its mediaData. Position 1 is
        // the video, opened with a view intent on its content URI.
        listView.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photos.getMediaData(), viewer.getStringExtra("mediaData"));
        listView.performItemClick(null, 1, 1);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        assertEquals("content://com.mobile.ks.downloader.fileprovider/movies/kuaishou/" + new File(video.getFilePath()).getName(),
                player.getData().toString());
    }

    @Test
    public void itemMenuSharesAndCopiesTheLink() throws Exception {
        addVideoRow("v3", "");
        addVideoRow("v4", "https://v.kuaishou.com/v4");
        Media photos = addPhotoRow("p3", 2);
        DownloadedVideoActivity activity = openDownloads();
        ListView listView = list(activity);

        // Share on a photo set opens PhotoActivity rather than a share sheet. On a video it opens
        // a chooser wrapping ACTION_SEND, whose data and EXTRA_STREAM are the same URI.
        itemMenu(listView, 0, 0);
        assertEquals(photos.getMediaData(), shadowOf(activity).getNextStartedActivity().getStringExtra("mediaData"));
        itemMenu(listView, 1, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(send.getData(), send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));

        // v4 at position 1 has a short URL, which is copied and confirmed by a toast. v3 at
        // position 2 has an empty one and gets the empty-link toast instead.
        itemMenu(listView, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://v.kuaishou.com/v4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
        itemMenu(listView, 2, 1);
        assertEquals("The link is empty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemMenuRenameSavesTheNameAndCancelKeepsIt() throws Exception {
        Media video = addVideoRow("v5", "");
        DownloadedVideoActivity activity = openDownloads();
        ListView listView = list(activity);

        // The rename dialog opens with the current name. Cancel must close it and leave the list
        // and name as they were, even after the field was edited.
        itemMenu(listView, 0, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.rename_item);
        assertEquals("Title v5", name.getText().toString());
        name.setText("Holiday");
        dialog.findViewById(R.id.rename_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Title v5", rowText(listView, 0, R.id.file_name));

        itemMenu(listView, 0, 2);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_item)).setText("Holiday");
        // Confirm updates the list row and the table. The file keeps its path on disk.
        dialog.findViewById(R.id.rename_confirm).performClick();
        assertEquals("Holiday", rowText(listView, 0, R.id.file_name));
        assertEquals("Holiday", DatabaseUtil.getInstance(context).queryVideoList2(1, 15, -1).get(0).getFileName());
        assertTrue(new File(video.getFilePath()).exists());
    }

    @Test
    public void itemMenuSavesVideoAndPhotosToTheAlbum() throws Exception {
        // ':' and '/' are dropped from the album file name, so "Title v6: a/b" is saved as "Title
        // v6 ab.mp4".
        Media video = addVideoRow("v6: a/b", "");
        Media photos = addPhotoRow("p6", 2);
        // This row shares the photo set's first image, but its mediaData "{}" has no media_list.
        // Added last, it sits at position 0, with the photo set at 1 and the video at 2.
        Media unreadable = row("p6x", "", photos.getFilePath());
        unreadable.setType(1);
        unreadable.setMediaData("{}");
        insert(unreadable);
        DownloadedVideoActivity activity = openDownloads();
        ListView listView = list(activity);

        itemMenu(listView, 2, 3);
        waitUntil(() -> "Saved to the album".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File(video.getFilePath()).toPath()),
                Files.readAllBytes(new File(ImageUtil.getRootPath(), "Title v6 ab.mp4").toPath()));
        // Clears the last toast, so the next wait cannot pass on the earlier "Saved to the album".
        ShadowToast.reset();
        itemMenu(listView, 1, 3);
        waitUntil(() -> "Saved to the album".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray images = new JSONObject(photos.getMediaData()).getJSONArray("media_list");
        // Each image of a set is saved as the row name plus _1, _2 and so on, with a .jpg
        // extension.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(new File(images.getJSONObject(i).getString("file_path")).toPath()),
                    Files.readAllBytes(new File(ImageUtil.getRootPath(), "Title p6_" + (i + 1) + ".jpg").toPath()));
        }
        itemMenu(listView, 0, 3);
        // Saving the unreadable row fails with a toast and must also hide the progress bar.
        waitUntil(() -> "Saving failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.saving_progress_bar).getVisibility());
    }

    @Test
    public void itemMenuDeleteRemovesOneItemAndCancelKeepsIt() throws Exception {
        Media video = addVideoRow("v7", "");
        Media photos = addPhotoRow("p7", 2);
        DownloadedVideoActivity activity = openDownloads();
        ListView listView = list(activity);
        File thumbnail = new File(pictures, MD5.md5(photos.getFilePath()) + ".jpg");
        assertTrue(thumbnail.exists());

        itemMenu(listView, 0, 4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete dialog quotes the file name. Cancel leaves both rows.
        assertEquals("Delete \"Title p7\"?", ((TextView) dialog.findViewById(R.id.del_item)).getText().toString());
        dialog.findViewById(R.id.del_cancel).performClick();
        assertEquals(2, listView.getAdapter().getCount());

        itemMenu(listView, 0, 4);
        // Confirming removes only the photo set: its first image, thumbnail and row go, and the
        // video and its file stay.
        ShadowDialog.getLatestDialog().findViewById(R.id.del_confirm).performClick();
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Title v7", rowText(listView, 0, R.id.file_name));
        assertFalse(new File(photos.getFilePath()).exists());
        assertFalse(thumbnail.exists());
        assertEquals(1, DatabaseUtil.getInstance(context).queryVideoList2(1, 15, -1).size());
        assertTrue(new File(video.getFilePath()).exists());
    }

    @Test
    public void itemMenuDeleteAllEmptiesFoldersTableAndList() throws Exception {
        addVideoRow("v8", "");
        addPhotoRow("p8", 2);
        DownloadedVideoActivity activity = openDownloads();
        ListView listView = list(activity);

        // Delete all can start from any row, here position 1. Once confirmed, it empties the list,
        // both folders and the table.
        itemMenu(listView, 1, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.del_confirm).performClick();
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(0, downloads.list().length);
        assertEquals(0, pictures.list().length);
        assertEquals(0, DatabaseUtil.getInstance(context).queryVideoList2(1, 15, -1).size());
        // Emptying the list keeps the same kind of adapter on the ListView.
        assertTrue(listView.getAdapter() instanceof MediaFileAdapter);
    }
}
