/*
 * Lists downloaded media from the database in pages of fifteen, giving each row a thumbnail and,
 * when one is present, a round avatar. Thumbnails are cached as JPEG files in the app's pictures
 * directory, named by the MD5 of the media path, and are rebuilt when the cached file is missing
 * or empty. Tapping a video hands it to an outside player, while tapping an image opens
 * PhotoActivity with its media data. Scrolling to the last row loads the next page into the same
 * list, guarded by isLoadingFinished, and two public methods show and hide a saving progress bar.
 */
package com.mobile.ks.downloader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.mobile.ks.downloader.R;
import com.mobile.ks.downloader.adapter.MediaFileAdapter;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.ImageUtil;
import com.mobile.ks.downloader.util.Logger;
import com.mobile.ks.downloader.util.MD5;
import com.mobile.ks.downloader.util.SystemUtil;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadedVideoActivity extends AppCompatActivity {
    /**
     * Side in pixels of the square thumbnails, converted from 96 dp in onCreate.
     */
    private int thumbnailSize;
    /**
     * One-based page number for queryVideoList2; the scroll listener increments it before each
     * further query.
     */
    private int currentPage;
    private final int pageSize = 15;
    /**
     * Gate that stops onScroll, which fires many times, from starting a second page load while one
     * is in progress or has just finished.
     */
    public boolean isLoadingFinished;
    private MediaFileAdapter adapter;

    /**
     * Assigned only at the end of initView, so the two progress methods rely on onCreate having
     * run.
     */
    private ProgressBar savingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_file);
        thumbnailSize = SystemUtil.dp2px(this, 96);
        currentPage = 1;
        isLoadingFinished = true;
        initView();

        FlurryAgent.logEvent("download_file");
    }

    private void initView() {
        List<Media> list = new ArrayList<>();
        final String pictureDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        final String videoDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/kuaishou";

        DatabaseUtil databaseUtil = DatabaseUtil.getInstance(this);
        List<Media> mediaList = databaseUtil.queryVideoList2(currentPage, pageSize, -1);
        for (Media media : mediaList) {
            // The cache name depends only on the file path, so the same media reuses its thumbnail
            // on every later visit.
            File thumbnailFile = new File(pictureDir + "/" + MD5.md5(media.getFilePath()) + ".jpg");
            // A zero-length cache file counts as missing, so the thumbnail is rebuilt and the file
            // overwritten.
            if (thumbnailFile.exists() && thumbnailFile.length() != 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
                media.setThumbnail(bitmap);
            } else {
                Bitmap bitmap;
                // Videos get a centre-cropped frame from getVideoThumbnail; images are decoded
                // whole and cut to a square by ImageUtil.
                if (media.isVideo()) {
                    bitmap = getVideoThumbnail(media.getFilePath(), thumbnailSize, thumbnailSize);
                } else {
                    bitmap = BitmapFactory.decodeFile(media.getFilePath());
                    bitmap = ImageUtil.leftTopSquareScaleBitmap(bitmap, thumbnailSize);
                }
                media.setThumbnail(bitmap);
                // A null bitmap writes no file, so the thumbnail is tried again on the next visit.
                createBitmapFile(bitmap, thumbnailFile.getAbsolutePath());
            }

            if (media.getUserAvatarPath() != null) {
                File avatarFile = new File(media.getUserAvatarPath());
                if (avatarFile.exists()) {
                    // An empty avatar file is deleted and the row is left without an avatar; a
                    // missing file is simply skipped.
                    if (avatarFile.length() == 0) {
                        if (avatarFile.delete()) {
                            Logger.log("delete avatarFile");
                        }
                    } else {
                        Bitmap avatarBitmap = BitmapFactory.decodeFile(media.getUserAvatarPath());
                        Bitmap userAvatarBitmap = createCircleBitmap(avatarBitmap);
                        media.setUserAvatar(userAvatarBitmap);
                    }
                }
            }
            // This list backs the adapter, so later pages appended to it show after
            // notifyDataSetChanged.
            list.add(media);
        }

        TextView tvPath = findViewById(R.id.file_path);
        tvPath.setText(String.format(getString(R.string.file_path), videoDir));

        adapter = new MediaFileAdapter(this, R.layout.adapter_video_file, list);
        ImageView titleBack = findViewById(R.id.title_back);
        titleBack.setOnClickListener(v -> finish());

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Media media = adapter.getItem(position);
            Intent intent;
            if (media.isVideo()) {
                intent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                String path = media.getFilePath();
                File file = new File(path);
                // 判断版本大于等于7.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From Android 7.0 a file URI passed to another app throws
                    // FileUriExposedException, so a content URI from the FileProvider with
                    // authority package name plus .fileprovider is used instead.
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                    // 给目标应用一个临时授权
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.setDataAndType(uri, "video/*");
            } else {
                // Images open in PhotoActivity, which parses the media data string as JSON holding
                // a media_list array.
                intent = new Intent(this, PhotoActivity.class);
                intent.putExtra("mediaData", media.getMediaData());
            }

            startActivity(intent);
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible: with 15 rows the last visible position is 14,
                // and 14 + 1 equals the total of 15, so page 2 is requested.
                if (listView.getLastVisiblePosition() + 1 == totalItemCount) {
                    if (isLoadingFinished) {
                        isLoadingFinished = false;
                        // The page is advanced before the query; an empty result leaves the gate
                        // closed, so after the last page no further queries run.
                        currentPage += 1;
                        List<Media> moreList = DatabaseUtil.getInstance(DownloadedVideoActivity.this)
                                .queryVideoList2(currentPage, pageSize, -1);
                        if (moreList.size() > 0) {
                            for (Media media : moreList) {
                                File thumbnailFile = new File(pictureDir + "/" + MD5.md5(media.getFilePath()) + ".jpg");
                                if (thumbnailFile.exists() && thumbnailFile.length() != 0) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
                                    media.setThumbnail(bitmap);
                                } else {
                                    Bitmap bitmap;
                                    if (media.isVideo()) {
                                        bitmap = getVideoThumbnail(media.getFilePath(), thumbnailSize, thumbnailSize);
                                    } else {
                                        bitmap = BitmapFactory.decodeFile(media.getFilePath());
                                        bitmap = ImageUtil.leftTopSquareScaleBitmap(bitmap, thumbnailSize);
                                    }
                                    media.setThumbnail(bitmap);
                                    createBitmapFile(bitmap, thumbnailFile.getAbsolutePath());
                                }

                                if (media.getUserAvatarPath() != null) {
                                    File avatarFile = new File(media.getUserAvatarPath());
                                    if (avatarFile.exists()) {
                                        if (avatarFile.length() == 0) {
                                            if (avatarFile.delete()) {
                                                Logger.log("delete avatarFile");
                                            }
                                        } else {
                                            Bitmap avatarBitmap = BitmapFactory.decodeFile(media.getUserAvatarPath());
                                            Bitmap userAvatarBitmap = createCircleBitmap(avatarBitmap);
                                            media.setUserAvatar(userAvatarBitmap);
                                        }
                                    }
                                }
                                list.add(media);
                            }
                            adapter.notifyDataSetChanged();

                            // Allow the next page to load after a short delay
                            Handler handler = new Handler();
                            // The Handler is bound to this thread's looper, the UI thread for
                            // scroll callbacks, and reopens the gate 300 ms after the append.
                            handler.postDelayed(() -> isLoadingFinished = true, 300);
                        }
                    }
                }
            }
        });

        savingProgressBar = findViewById(R.id.saving_progress_bar);
    }

    /**
     * Clips the bitmap to a rounded rectangle with 100 px corner radii on a transparent ARGB
     * canvas, returning null for a null input. The result is a circle only when neither side
     * exceeds 200 px: a 200 by 200 avatar becomes a circle, while a 400 by 400 one keeps straight
     * edges with rounded corners.
     */
    private Bitmap createCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (output == null) {
            return null;
        }
        Canvas canvas = new Canvas(output);
        //画笔
        Paint paint = new Paint();
        //源图区域
        Rect src = new Rect(0, 0, width, height);
        final RectF targetRectF = new RectF(src);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(targetRectF, 100f, 100f, paint);
        // SRC_IN keeps source pixels only where the grey mask drawn above is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, src, paint);
        return output;
    }

    /**
     * Hides the saving bar and shows a long toast: errorCode 0 means success, any other value
     * failure.
     */
    public void saveVideoFinished(int errorCode) {
        savingProgressBar.setVisibility(View.GONE);
        int textResId = R.string.save_success;
        if (errorCode != 0) {
            textResId = R.string.save_failed;
        }
        Toast.makeText(this, getString(textResId), Toast.LENGTH_LONG).show();
    }

    public void savingVideo() {
        savingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the bitmap as JPEG at quality 100; any exception is printed and ignored, so the list
     * still shows the in-memory thumbnail.
     */
    private void createBitmapFile(Bitmap bitmap, String path) {
        // No thumbnail could be made, so no file is written.
        if (bitmap == null) return;
        try {
            File file = new File(path);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a MINI_KIND frame from the video, then crops and scales it to width by height,
     * recycling the intermediate frame; any exception yields null.
     */
    private static Bitmap getVideoThumbnail(String filePath, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
