/*
 * Downloads a list of Media items one at a time on a worker thread and reports each step to the
 * main thread through a Handler built on the main looper. run() always takes the head of the
 * shared list and calls download(). download() copies that item's cover image URL to its file path
 * and posts INIT and DOWNLOADING messages, then DOWNLOADED, ERROR or CANCEL. handler() applies
 * these to the activity's progress bar, tips and button, and on DOWNLOADED or ERROR removes the
 * head of the list, which is what moves run() on to the next item. The first successful item also
 * fetches the user's avatar and a gallery cover. When a DOWNLOADED message empties the list,
 * updateMediaData() writes a JSON summary of the successful items to the database.
 */
package com.mobile.ks.downloader.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile.ks.downloader.MainActivity;
import com.mobile.ks.downloader.R;
import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.Logger;
import com.mobile.ks.downloader.util.MD5;
import com.mobile.ks.downloader.util.OkHttpsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on its own thread, and the views are touched only inside handler(), so all UI changes
 * happen on the main thread.
 */
public class DownloadPhotoThread extends Thread {

    /**
     * Message.what codes posted by download() and dispatched in handler(); INIT carries the byte
     * total in arg2, and DOWNLOADING carries the bytes so far in arg1.
     */
    public static final int STATUS_INIT = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_DOWNLOAD_CANCEL = -2;
    public static final int STATUS_DOWNLOAD_ERROR = -1;
    public static final int NETWORK_ERROR_STATUS = -1000;
    /**
     * Item being downloaded, written by run() on the worker thread and read by handler() and
     * updateMediaData() on the main thread, so those see whichever item run() last picked.
     */
    private Media mediaFile;

    /**
     * Path recorded for the whole batch: set by the first DOWNLOADED message and copied onto the
     * final item's file path in updateMediaData().
     */
    private String firstImagePath;

    /**
     * 当前下载第几个
     */
    private int currentDownloadingNumber = 0;
    /**
     * 总共下载多少个
     */
    private final int totalNumber;

    private final MainActivity mainActivity;
    /**
     * 是否正在下载
     */
    private boolean isRunning;
    /**
     * Makes only the first successful item fetch the avatar and gallery cover; used only on the
     * worker thread.
     */
    private boolean isDownloadUserAvatar;
    /**
     * Main-thread counterpart that lets only the first DOWNLOADED message set firstImagePath.
     */
    private boolean isFirstImage;

    private final Button mDownloadAllBtn;
    private final ProgressBar mProgressBar;
    private final TextView mTips;
    private final Context context;
    /**
     * The caller's own list, not a copy, so the caller sees it shrink as handler() removes
     * finished or failed items from its head.
     */
    private final List<Media> mediaFileList;
    private final Handler handler;
    /**
     * Number of download() calls whose closing pause completed, whether the item succeeded or not;
     * run() stops once this reaches totalNumber.
     */
    private int currentNumber = 0;
    private String mediaDataJsonStr;
    /**
     * Entries for successful items, added on the worker thread in download() and serialised in
     * updateMediaData().
     */
    private final List<Media> mediaDataList;
    /**
     * volatile because setCancel() is called from another thread while run() and the copy loop
     * poll it.
     */
    private volatile boolean isCancel;

    /**
     * Handler callback on the main thread; returning false lets the Handler's own handleMessage
     * run as well, which does nothing on a plain Handler.
     */
    public boolean handleMessage(Message message) {
        handler(message);

        return false;
    }

    /**
     * Reads the activity's button, progress bar and tips view once; totalNumber is fixed at the
     * list size here, so items added to the list later don't raise the limit on attempts.
     */
    public DownloadPhotoThread(Context context, MainActivity mainActivity, List<Media> mediaFileList) {
        this.mainActivity = mainActivity;
        this.context = context;
        this.mDownloadAllBtn = mainActivity.getDownloadBtn();
        this.mProgressBar = mainActivity.getDownloadingProgressBar();
        mTips = mainActivity.getDownloadTips();
        this.mediaFileList = mediaFileList;
        isRunning = true;
        isDownloadUserAvatar = false;
        isFirstImage = false;
        isCancel = false;
        totalNumber = mediaFileList.size();
        mediaDataList = new ArrayList<>();
        //UI线程里面的handler
        handler = new Handler(context.getMainLooper(), this::handleMessage);
    }

    /**
     * Downloads the current mediaFile and reports through handler; the item is not removed here
     * but by handler() on the main thread.
     */
    private void download() {
        String docPath = "";
        boolean isError = false;
        Message message = handler.obtainMessage();
        int totalSize;
        int downSize;
        try {
            URL url = new URL(mediaFile.getCoverImageUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // A non-200 response fails the item like an IOException, in the catch below.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + urlConnection.getResponseCode());
            }

            // getContentLength() returns -1 when the server sends no length; this value goes into
            // arg2 and becomes the progress bar's maximum.
            totalSize = urlConnection.getContentLength();
            InputStream inputStream = urlConnection.getInputStream();
            docPath = mediaFile.getFilePath();
            Logger.log("getDownloadDocName====" + docPath);
            OutputStream outputStream = new FileOutputStream(docPath);

            downSize = 0;
            message.setData(new Bundle());
            message.arg1 = downSize;
            message.arg2 = totalSize;
            message.what = STATUS_INIT;
            message.obj = docPath;
            handler.sendMessage(message);
            int len;
            byte[] buf = new byte[1024];
            // The cancel flag is checked after each write, so at most one more 1 KB chunk is
            // written after cancelling.
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
                downSize += len;
                // One DOWNLOADING message per read; a 2048-byte body read in two full 1 KB chunks
                // gives arg1 values of 1024, then 2048, shown as 50% and 100%.
                Message messageProgress = handler.obtainMessage();
                messageProgress.arg1 = downSize;
                messageProgress.arg2 = totalSize;
                messageProgress.what = STATUS_DOWNLOADING;
                handler.sendMessage(messageProgress);
                if (isCancel) {
                    Message messageCancel = handler.obtainMessage();
                    messageCancel.arg1 = downSize;
                    messageCancel.arg2 = totalSize;
                    messageCancel.what = STATUS_DOWNLOAD_CANCEL;
                    handler.sendMessage(messageCancel);
                    break;
                }
            }
            // Reached on normal end and on cancel; a cancelled item leaves its partial file at
            // docPath.
            outputStream.flush();
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Message messageError = handler.obtainMessage();
            messageError.what = STATUS_DOWNLOAD_ERROR;
            handler.sendMessage(messageError);
            isError = true;
        }
        // A failed item gets only its ERROR message, so the handler removes it once.
        if (!isCancel && !isError) {
            Message messageDone = handler.obtainMessage();
            messageDone.what = STATUS_DOWNLOADED;
            messageDone.obj = docPath;
            handler.sendMessage(messageDone);
            Media mediaData = new Media();
            // The thumbnail name comes from the MD5 of the file path; only the path is stored, and
            // nothing is written to it here.
            String thumbnailPath = AppSetting.getThumbnailDir(context) + "/photo_cover_" + MD5.md5(mediaFile.getFilePath()) + ".jpeg";
            mediaData.setFilePath(mediaFile.getFilePath());
            mediaData.setVideo(mediaFile.isVideo());
            mediaData.setUserId(mediaFile.getUserId());
            mediaData.setThumbnailPath(thumbnailPath);
            mediaDataList.add(mediaData);
            // The avatar name is keyed by the MD5 of the user id, so items from one user share a
            // file; the path must be set on mediaFile before downloadUserAvatar(), which writes to
            // getUserAvatarPath().
            String userAvatarFilePath = AppSetting.getThumbnailDir(context) + "/avatar_" + MD5.md5(mediaFile.getUserId()) + ".jpg";
            mediaFile.setUserAvatarPath(userAvatarFilePath);
            File file = new File(mediaFile.getFilePath());
            Logger.log("mediaFile.getFilePath()=====" + mediaFile.getFilePath());

            // Runs for the first successful item only and blocks this thread for two more requests
            // before the next item starts.
            if (!isDownloadUserAvatar) {
                isDownloadUserAvatar = true;
                downloadUserAvatar();
                // Saved with a ".jpeg" extension, as the handler builds the same name.
                String coverImagePath = AppSetting.getMediaDir(context) + "/main_cover_" + MD5.md5(mediaFile.getShortUrl()) + ".jpeg";
                Logger.log("保存图片第一张封面===coverImagePath===" + coverImagePath);
                mediaFile.setCoverImagePath(coverImagePath);
                downloadGalleryCoverImage(coverImagePath);
            }
        }
        // The 500 ms pause gives the main thread time to handle the posted message and remove the
        // head of the list before run() reads index 0 again; if the sleep is interrupted,
        // currentNumber is not incremented.
        try {
            Thread.sleep(500);
            currentNumber++;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the cover URL a second time into coverImagePath. A non-200 response or an
     * IOException clears the stored cover path, which download() sets before this call.
     */
    private void downloadGalleryCoverImage(String coverImagePath) {
        try {
            String coverImageUrl = mediaFile.getCoverImageUrl();
            URL url = new URL(coverImageUrl);
            //http的连接类
            Logger.log("coverImageUrl=====" + coverImageUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            Logger.log("connection.getResponseCode()=====" + urlConnection.getResponseCode());
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                OutputStream outputStream = new FileOutputStream(coverImagePath);

                int len;
                byte[] buf = new byte[1024];
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
                inputStream.close();
                outputStream.close();
            } else {
                mediaFile.setCoverImagePath("");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log("IOException======" + e.getMessage());
            mediaFile.setCoverImagePath("");
        }

    }

    /**
     * Saves the current item's avatar URL to the path download() set; a non-200 response clears
     * that path, while an IOException leaves it in place.
     */
    private void downloadUserAvatar() {
        try {
            String avatarUrl = mediaFile.getUserAvatarUrl();
            URL url = new URL(avatarUrl);
            //http的连接类
            Logger.log("avatarUrl=====" + avatarUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            Logger.log("connection.getResponseCode()=====" + urlConnection.getResponseCode());
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                OutputStream outputStream = new FileOutputStream(mediaFile.getUserAvatarPath());

                int len;
                byte[] buf = new byte[1024];
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
                inputStream.close();
                outputStream.close();
            } else {
                mediaFile.setUserAvatarPath("");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log("IOException======" + e.getMessage());
        }

    }

    /**
     * Main-thread dispatch for every posted message; mainActivity.setResultInfo() receives each
     * one before the views are updated.
     */
    private void handler(Message message) {
        mainActivity.setResultInfo(message);
        switch (message.what) {
            case STATUS_INIT:
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
                mProgressBar.setMax(message.arg2);
                // Shows the 1-based position: while the second of five items starts,
                // currentDownloadingNumber is 1, so the text gets 2 and 5.
                mTips.setText(String.format(context.getString(R.string.start_downloading_photo), (currentDownloadingNumber + 1), totalNumber));
                break;
            case STATUS_DOWNLOADING:
                mProgressBar.setProgress(message.arg1);
                // Percentage is bytes so far divided by the total, times 100; for example, 512 of
                // 2048 gives 25.0.
                mTips.setText(String.format(context.getString(R.string.downloading_photo), (currentDownloadingNumber + 1), totalNumber, message.arg1 * 1f / message.arg2 * 100));
                break;
            case STATUS_DOWNLOADED:
                mTips.setText(Html.fromHtml(String.format(Locale.getDefault(), "<font color='#07c160'>(%d/%d)%s</font>", (currentDownloadingNumber + 1), totalNumber, context.getString(R.string.downloaded))));
                mProgressBar.setProgress(0);
                // Only the first completed item sets firstImagePath: the ".jpeg" cover path for
                // video, otherwise its own file path.
                if (!isFirstImage) {
                    isFirstImage = true;
                    String coverImagePath = AppSetting.getMediaDir(context) + "/main_cover_" + MD5.md5(mediaFile.getShortUrl()) + ".jpeg";
                    this.firstImagePath = mediaFile.isVideo() ? coverImagePath : mediaFile.getFilePath();
                    Logger.log("======-------===firstImagePath===" + firstImagePath);
                    Logger.log("======-------===coverImagePath===" + coverImagePath);
                    Logger.log("======-------===AppConfig.getCoverDir(context)===" + AppSetting.getMediaDir(context));
                }

                // size is read before the removal, so size == 1 means this item empties the list,
                // which hides the bar and switches the button to open_file.
                int size = mediaFileList.size();
                if (size > 0) {
                    mediaFileList.remove(0);
                    if (size == 1) {
                        mProgressBar.setVisibility(ProgressBar.GONE);
                        mDownloadAllBtn.setText(context.getString(R.string.open_file));
                    }
                }
                // Only DOWNLOADED advances this count, so it ends as the number of successful
                // items, and after a failure the tips repeat the same position.
                currentDownloadingNumber++;
                // Does nothing until the removal above has emptied the list.
                updateMediaData();
                break;
            // Removes the failed item so that run() moves on to the next one; updateMediaData() is
            // called only from the DOWNLOADED branch.
            case STATUS_DOWNLOAD_ERROR:
                mTips.setText(context.getString(R.string.download_failed));
                mProgressBar.setVisibility(ProgressBar.GONE);
                mDownloadAllBtn.setText(context.getString(R.string.download_btn));
                if (mediaFileList.size() > 0) {
                    mediaFileList.remove(0);
                }
                break;
            // Cancel leaves the item in the list; the worker stops by itself because run() checks
            // isCancel.
            case STATUS_DOWNLOAD_CANCEL:
                mTips.setText(context.getString(R.string.download_canceled));
                mProgressBar.setVisibility(ProgressBar.GONE);
                break;
        }
    }

    /**
     * Acts only when the list is empty and stores the batch on whichever item mediaFile points to
     * at that moment.
     */
    private void updateMediaData() {
        if (mediaFileList.size() == 0) {
            JSONObject dataJson = null;
            try {
                dataJson = new JSONObject();
                dataJson.put("media_id", OkHttpsUtil.getMediaId());
                // Counts successful items only: three items with one failure give 2.
                dataJson.put("total", currentDownloadingNumber);
                dataJson.put("cover_image", firstImagePath);
                JSONArray jsonArray = new JSONArray();
                for (Media mediaData : mediaDataList) {
                    JSONObject mediaJsonData = new JSONObject();
                    mediaJsonData.put("thumbnail_path", mediaData.getThumbnailPath());
                    mediaJsonData.put("file_path", mediaData.getFilePath());
                    mediaJsonData.put("file_name", mediaData.getFileName());
                    mediaJsonData.put("is_video", mediaData.isVideo());
                    mediaJsonData.put("user_id", mediaData.getUserId());
                    jsonArray.put(mediaJsonData);
                }
                dataJson.put("media_list", jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If a put() throws, the partly filled object is still serialised and stored.
            String mediaDataJsonStr = dataJson != null ? dataJson.toString() : "";
            this.mediaDataJsonStr = mediaDataJsonStr;
            Logger.log("mediaData====" + mediaDataJsonStr);
            mediaFile.setMediaData(mediaDataJsonStr);
            // The saved row's file path becomes firstImagePath (the cover for video, otherwise the
            // first image) rather than this item's own file.
            mediaFile.setFilePath(this.firstImagePath);
            //判断保存到数据库还是更新数据库
            int itemId = DatabaseUtil.getInstance(context).checkItemExist(mediaFile.getShortUrl());
            String tips;
            // -1 means no row exists for this short URL yet, so a row is inserted; any other value
            // is used as the row id to update.
            if (itemId == -1) {
                DatabaseUtil.getInstance(context).addVideoItem2(mediaFile);
                tips = "插入数据库";
            } else {
                mediaFile.setId(itemId);
                DatabaseUtil.getInstance(context).updateVideo2(mediaFile);
                tips = "更新数据库" + itemId;
            }
            Logger.log(tips);
        }
    }

    /**
     * Returns the item currently or last processed; after the batch is saved, its file path is
     * firstImagePath.
     */
    public Media getMediaFile() {
        return mediaFile;
    }

    @Override
    public void run() {
        // Does nothing here, since this thread was created without a Runnable.
        super.run();
        // Stops after totalNumber download attempts, once the handler has emptied the list, or on
        // cancel. The list is read here and modified on the main thread.
        while (isRunning && !isCancel && currentNumber < totalNumber) {
            if (mediaFileList.size() == 0) {
                isRunning = false;
                break;
            }
            // Always takes the head; download() never removes it, so progress depends on handler()
            // removing it on the main thread.
            this.mediaFile = mediaFileList.get(0);
            download();
        }
    }

    /**
     * Polled by the copy loop in download() and by run(); once set, DOWNLOADED is no longer
     * posted for the current item and no further item starts.
     */
    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }
}
