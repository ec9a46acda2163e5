/*
 * Shows a full-screen, swipeable album of images described by a JSON string in the mediaData
 * extra. Each element of its media_list array becomes a Photo built from file_path and an optional
 * file_name, and the array backs a ViewPager2. An indicator shows the one-based page over the
 * total, the tracked page index picks which photo to share, and fullScreen flips between hidden
 * and shown controls.
 */
package com.mobile.ks.downloader.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.mobile.ks.downloader.R;
import com.mobile.ks.downloader.adapter.PhotoViewPagerAdapter;
import com.mobile.ks.downloader.model.Photo;
import com.mobile.ks.downloader.util.Logger;
import com.mobile.ks.downloader.util.SystemUtil;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoActivity extends AppCompatActivity {
    /**
     * Starts true to match the FLAG_FULLSCREEN set in onCreate; fullScreen flips it on each call.
     */
    private boolean isFullScreen;
    private ImageView back;
    private ImageView share;
    private TextView indicator;
    private Photo[] arrayAlbum;

    /**
     * Updated by the page callback and read by share; 0 until the user swipes.
     */
    private int selectedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        isFullScreen = true;

        String imageList = getIntent().getStringExtra("mediaData");
        Logger.log("imageList=====" + imageList);
        // Total for the indicator, replaced by the media_list length once parsed: three elements
        // show 1/3 on open.
        int size = 1;
        if (!"".equals(imageList)) {
            try {
                JSONObject jsonObject = new JSONObject(imageList);
                JSONArray jsonArray = jsonObject.getJSONArray("media_list");
                size = jsonArray.length();
                arrayAlbum = new Photo[size];
                for (int i = 0; i < size; i++) {
                    Photo photo = new Photo();
                    String mediaPath = jsonArray.getJSONObject(i).getString("file_path");
                    // file_name is optional and becomes an empty string when absent.
                    String fileName = jsonArray.getJSONObject(i).has("file_name") ? jsonArray.getJSONObject(i).getString("file_name") : "";
                    // The thumbnail comes from the same file_path as the media, decoded to a
                    // full-size bitmap.
                    String thumbnailPath = jsonArray.getJSONObject(i).getString("file_path");
                    Bitmap thumbnailBitmap = BitmapFactory.decodeFile(thumbnailPath);

                    photo.setFileName(fileName);
                    photo.setFilePath(mediaPath);
                    photo.setThumbnailPath(thumbnailPath);
                    photo.setThumbnailBitmap(thumbnailBitmap);
                    // Every parsed entry is marked as an image, so share takes the image branch
                    // for these photos.
                    photo.setVideo(false);

                    arrayAlbum[i] = photo;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            arrayAlbum = new Photo[0];
        }
        // An effectively final copy so the page callback can capture it.
        final int finalSize = size;
        // Begins in full screen, matching isFullScreen set above.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        back = findViewById(R.id.photo_back);
        // 设置按钮监听
        back.setOnClickListener(v -> back());
        share = findViewById(R.id.photo_share);
        // 设置按钮监听
        share.setOnClickListener(v -> share());
        indicator = findViewById(R.id.album_indicator);
        indicator.setText(String.format(Locale.getDefault(), "%d/%d", 1, finalSize));

        ViewPager2 viewPager = findViewById(R.id.album_pager);
        viewPager.setAdapter(new PhotoViewPagerAdapter(this, arrayAlbum));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // ViewPager2 positions are zero-based, so position 2 shows 3/N.
                indicator.setText(String.format(Locale.getDefault(), "%d/%d", position + 1, finalSize));
                selectedPosition = position;
            }
        });
    }

    private void back() {
        finish();
    }

    private void share() {
        // An empty album has no photo to share.
        if (arrayAlbum.length == 0) return;
        Photo photo = arrayAlbum[selectedPosition];
        if (photo.isVideo()) {
            SystemUtil.shareVideoFile(this, "Share...", photo.getFilePath(), photo.getFileName());
        } else {
            SystemUtil.shareImage(this, "Share...", photo.getFilePath(), photo.getFileName());
        }
    }

    /**
     * Leaving full screen clears FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS and shows back, share
     * and indicator; entering sets both flags and hides them.
     */
    public void fullScreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        int visibility = View.GONE;
        if (isFullScreen) {
            visibility = View.VISIBLE;
            isFullScreen = false;
            lp.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            back.setVisibility(visibility);
            share.setVisibility(visibility);
            indicator.setVisibility(visibility);
        } else {
            isFullScreen = true;
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            back.setVisibility(visibility);
            share.setVisibility(visibility);
            indicator.setVisibility(visibility);
        }
    }
}
