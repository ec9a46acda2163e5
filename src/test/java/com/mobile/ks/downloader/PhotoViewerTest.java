/*
 * Tests PhotoActivity, an album viewer that takes a JSON mediaData extra listing image files and
 * pages through them. openPhotos builds that extra from images copied into the download folder.
 * The tests check the page indicator, sharing the current image through a content URI, finishing
 * on back, an empty album, and toggling the controls by double tap.
 */
package com.mobile.ks.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mobile.ks.downloader.activity.PhotoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest extends AppTest {

    /**
     * count can be 1 to 3, because addItem seeds only three source images; each copy is named
     * image_album_n.jpeg and listed with its path and a display name.
     */
    private PhotoActivity openPhotos(int count) throws Exception {
        File source = addItem("album", "", "1.jpg", "2.jpg", "3.jpg");
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "kuaishou");
        dir.mkdirs();
        JSONArray list = new JSONArray();
        for (int i = 1; i <= count; i++) {
            File image = new File(dir, "image_album_" + i + ".jpeg");
            Files.copy(new File(source, i + ".jpg").toPath(), image.toPath());
            list.put(new JSONObject().put("file_path", image.getPath()).put("file_name", "photo " + i));
        }
        // mediaData holds total and media_list, the shape PhotoActivity reads.
        String mediaData = new JSONObject().put("total", count).put("media_list", list).toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("mediaData", mediaData);
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // Idles the main looper so the pager has laid out its first page before the test reads any
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pagingSharingAndBack() throws Exception {
        PhotoActivity activity = openPhotos(3);
        TextView indicator = activity.findViewById(R.id.album_indicator);
        assertEquals("1/3", indicator.getText().toString());
        ViewPager2 pager = activity.findViewById(R.id.album_pager);
        // Index 1 is the second page, shown as 2/3 because the indicator counts from one.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/3", indicator.getText().toString());

        activity.findViewById(R.id.photo_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.mobile.ks.downloader.fileprovider", uri.getAuthority());
        // The URI points at the file of the current page, image_album_2.jpeg, mapped under the
        // provider's movies path.
        assertEquals("/movies/kuaishou/image_album_2.jpeg", uri.getPath());
        // The same URI is also put in EXTRA_STREAM, for receivers that read the stream extra.
        assertEquals(uri, send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.photo_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharingAnEmptyAlbumSharesNothing() {
        // An empty mediaData string gives an album with no images.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("mediaData", "");
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        activity.findViewById(R.id.photo_share).performClick();
        // Nothing is started, not even a chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void doubleTapShowsAndHidesTheControls() throws Exception {
        PhotoActivity activity = openPhotos(2);
        ViewPager2 pager = activity.findViewById(R.id.album_pager);
        // The first page view is the first child of the RecyclerView inside the pager.
        View page = ((RecyclerView) pager.getChildAt(0)).getChildAt(0);
        View back = activity.findViewById(R.id.photo_back);
        assertEquals(View.GONE, back.getVisibility());
        // A single click does not toggle the controls; two clicks in a row count as a double tap.
        page.performClick();
        assertEquals(View.GONE, back.getVisibility());
        page.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_share).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.album_indicator).getVisibility());
        // A second double tap hides the controls again.
        page.performClick();
        page.performClick();
        assertEquals(View.GONE, back.getVisibility());
    }
}
