/*
 * Downloads one video over HTTP GET to the path given by setDownloadDocName and reports progress
 * to a DownloadHandler through Messages: one STATUS_INIT carrying the total size, one
 * STATUS_DOWNLOADING per chunk read, then STATUS_DOWNLOADED, STATUS_DOWNLOAD_CANCEL or
 * STATUS_DOWNLOAD_ERROR. When the download was not cancelled, it reads the duration and size of
 * the file at the Media's file path. It then inserts or updates the Media in the database, keyed
 * by its short URL, and last fetches the user's avatar. setDownloadDocName must be called before
 * start(). setCancel may be called from any thread. DownloadHandler applies each status to the
 * button, progress bar and tip text on the looper it was created on.
 */
package com.mobile.ks.downloader.thread;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.ks.downloader.R;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.Logger;
import com.mobile.ks.downloader.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread{
    /**
     * run never sends this code; only DownloadHandler reacts to it, so another sender must post
     * it.
     */
    public static final int NETWORK_ERROR_STATUS = -1000;
    public static final int STATUS_INIT = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_DOWNLOAD_ERROR = -1;
    public static final int STATUS_DOWNLOAD_CANCEL = -2;
    private final Context mContext;
    private final String mUrl;
    private final DownloadHandler mDownloadHandler;

    /**
     * volatile so that a setCancel call from the UI thread is seen by the copy loop running on
     * this thread.
     */
    private volatile boolean isCancel;
    /**
     * Output path opened by run; it stays null until setDownloadDocName is called.
     */
    private String downloadDocName;
    /**
     * Each thread keeps the Media it was built with, so a later download does not change it.
     */
    private final Media videoFile;


    public DownloadThread(Context context, Media videoFile, DownloadHandler downloadHandler) {
        super();
        this.mContext = context;
        this.isCancel = false;
        this.videoFile = videoFile;
        // The URL is read once here, so later changes to the Media's real URL do not redirect a
        // thread that was already built.
        this.mUrl = videoFile.getRealVideoUrl();
        this.mDownloadHandler = downloadHandler;
    }
    /**
     * Streams the avatar to videoFile's avatar path, which run sets just before calling this. It
     * runs after the database write, so clearing the path on a non-200 reply changes only the
     * in-memory Media, not the stored row. IOExceptions are logged and swallowed, so a failed
     * avatar never affects the video result.
     */
    private void downloadUserAvatar() {
        try {
            String avatarUrl = videoFile.getUserAvatarUrl();
            URL url = new URL(avatarUrl);
            Logger.log("avatarUrl=====" + avatarUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            connection.connect();
            Logger.log("connection.getResponseCode()=====" + connection.getResponseCode());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                // Creates or truncates the file, so a later video from the same user overwrites
                // the earlier avatar.
                OutputStream fileOutputStream = new FileOutputStream(videoFile.getUserAvatarPath());

                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
                fileOutputStream.flush();
                inputStream.close();
                fileOutputStream.close();
            } else {
                videoFile.setUserAvatarPath("");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.log("IOException======" + e.getMessage());
        }
    }
    private String getDownloadDocName() {
        return this.downloadDocName;
    }

    @Override
    public void run() {
        super.run();

        String docName = "";
        // Obtained before the request and used only for the STATUS_INIT report; each later report
        // obtains its own Message.
        Message message = mDownloadHandler.obtainMessage();
        try {
            URL url = new URL(mUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            // Host header is taken from the URL's domain part for https links
            String host = "v.kuaishou.com";
            if (mUrl.startsWith("https")) {
                host = url.getHost();
            }

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "video/mp4");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 8.1.0; zh-cn; BLA-AL00 Build/HUAWEIBLA-AL00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/57.0.2987.132 MQQBrowser/8.9 Mobile Safari/537.36");
            // With identity encoding the Content-Length counts the file's own bytes, so it matches
            // totalLen when the copy completes and can serve as the progress bar's maximum.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("referer", mUrl);
            conn.setRequestProperty("sec-fetch-dest", "video");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("host", host);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the length is unknown, and that -1 is passed on
                // unchanged as the bar's max in arg2.
                int filesize = conn.getContentLength();
                InputStream is = conn.getInputStream();
                // Precondition: setDownloadDocName must already have been called, because this
                // path is opened directly.
                docName = getDownloadDocName();
                Logger.log("getDownloadDocName====" + docName);
                OutputStream fos = new FileOutputStream(docName);
                message.setData(new Bundle());

                message.arg1 = 0;
                // arg2 becomes ProgressBar.setMax in the handler, and arg1 is the start position.
                message.arg2 = filesize;
                message.what = STATUS_INIT;
                message.obj = docName;
                mDownloadHandler.sendMessage(message);

                byte[] buffer = new byte[1024];
                int len = 0;
                int totalLen = 0;

                // Cancel is checked after each chunk, so at most one more chunk is written once
                // setCancel(true) is called.
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    totalLen += len;

                    // One message per read: a 5 MiB body read in chunks of at most 1024 bytes
                    // produces at least 5120 progress messages.
                    Message msg = mDownloadHandler.obtainMessage();
                    msg.arg1 = totalLen;
                    msg.arg2 = filesize;
                    msg.what = STATUS_DOWNLOADING;
                    mDownloadHandler.sendMessage(msg);

                    // The cancel message follows the progress message for the same chunk, and the
                    // partial file is left on disk.
                    if (isCancel) {
                        Message msgCancel = mDownloadHandler.obtainMessage();
                        msgCancel.arg1 = totalLen;
                        msgCancel.arg2 = filesize;
                        msgCancel.what = STATUS_DOWNLOAD_CANCEL;
                        mDownloadHandler.sendMessage(msgCancel);
                        break;
                    }
                }
                fos.flush();
                is.close();
                fos.close();
            } else {
                // A non-200 reply reports an error and returns before any database or avatar work.
                Message msg = mDownloadHandler.obtainMessage();
                msg.what = STATUS_DOWNLOAD_ERROR;
                mDownloadHandler.sendMessage(msg);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();

            Message msg = mDownloadHandler.obtainMessage();
            msg.what = STATUS_DOWNLOAD_ERROR;
            mDownloadHandler.sendMessage(msg);
            return;
        }

        // The flag is read again here, so a cancel that arrives after the last chunk still skips
        // STATUS_DOWNLOADED and the database write, even though the file is complete.
        if (!isCancel) {
            Message msg = mDownloadHandler.obtainMessage();
            msg.what = STATUS_DOWNLOADED;
            msg.obj = docName;
            mDownloadHandler.sendMessage(msg);

            // The file name comes from the MD5 of the user name, so every video by the same user
            // shares one avatar file.
            String avatarLocalPath = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/avatar_" + MD5.md5(videoFile.getUserName()) + ".jpg";
            videoFile.setUserAvatarPath(avatarLocalPath);
            // The metadata comes from videoFile's file path, not from docName; duration and size
            // are filled only if that file exists.
            File f = new File(videoFile.getFilePath());
            Logger.log("videoFile.getFilePath()=====" + videoFile.getFilePath());
            if (f.exists()) {
                Logger.log("f.getAbsolutePath()=====" + f.getAbsolutePath());
                try {
                    // Pauses half a second before reading metadata; an interrupt is logged and the
                    // method carries on.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int duration = 0;
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(f.getAbsolutePath());
                    // extractMetadata returns milliseconds as text; a null or non-numeric value
                    // makes parseInt throw a RuntimeException, which is caught below, leaving
                    // duration at 0.
                    duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // release is declared to throw IOException on newer API levels, hence this
                        // inner catch.
                        mmr.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                videoFile.setVideoDuration(duration);
                videoFile.setFileSize(f.length());
            }

            // -1 means no row exists for this short URL; any other value is the existing row's id.
            int id = DatabaseUtil.getInstance(mContext).checkItemExist(videoFile.getShortUrl());
            String msgStr = "";
            if (id == -1) {
                DatabaseUtil.getInstance(mContext).addVideoItem2(videoFile);
                msgStr = "插入数据库";
            } else {
                // The id is set first so that updateVideo2 targets the row that already exists
                // instead of a new one.
                videoFile.setId(id);
                DatabaseUtil.getInstance(mContext).updateVideo2(videoFile);
                msgStr = "更新数据库" + id;
            }
            Logger.log(msgStr);
            downloadUserAvatar();
        }

    }

    public void setCancel(boolean cancel) {
        this.isCancel = cancel;
    }

    public void setDownloadDocName(String docName) {
        this.downloadDocName = docName;
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that created it; that must be the UI thread for these view calls to work.
     */
    public static class DownloadHandler extends Handler {
        private final Context mContext;
        private final ProgressBar mProgressBar;
        private final TextView mTips;
        private final Button mDownloadBtn;


        public DownloadHandler(Context context, Button downloadBtn, ProgressBar downloadBar, TextView downloadTips) {
            this.mContext = context;
            this.mProgressBar = downloadBar;
            this.mTips = downloadTips;
            this.mDownloadBtn = downloadBtn;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case STATUS_INIT:
                    mProgressBar.setMax(msg.arg2);
                    mTips.setText(mContext.getString(R.string.start_downloading));
                    break;
                case STATUS_DOWNLOADING:
                    mProgressBar.setProgress(msg.arg1);
                    // Example: arg1 512000 and arg2 1024000 give 512000 / 1024000 * 100 = 50.0,
                    // which is formatted into the downloading string. Float math means a zero size
                    // gives Infinity or NaN instead of an exception.
                    mTips.setText(String.format(mContext.getString(R.string.downloading),
                            msg.arg1 * 1.0f / msg.arg2 * 100.0f));
                    break;
                case STATUS_DOWNLOADED:
                    mTips.setText(Html.fromHtml(String.format("<font color='#07c160'>%s</font>", mContext.getString(R.string.downloaded))));
                    mDownloadBtn.setText(mContext.getString(R.string.open_file));
                    mProgressBar.setVisibility(View.GONE);
                    // Resets the bar so that the next download starts from zero.
                    mProgressBar.setProgress(0);
                    break;
                case STATUS_DOWNLOAD_ERROR:
                    mTips.setText(mContext.getString(R.string.download_failed));
                    mProgressBar.setVisibility(View.GONE);

                    mDownloadBtn.setText(mContext.getString(R.string.download_btn));
                    TypedValue typedValue = new TypedValue();
                    Theme theme = mContext.getTheme();
                    // Resolves the theme attribute to a drawable resource id, so the button gets
                    // the current theme's primary background back.
                    theme.resolveAttribute(R.attr.buttonPrimary, typedValue, true);
                    int buttonPrimaryResource= typedValue.resourceId;
                    mDownloadBtn.setBackgroundResource(buttonPrimaryResource);
                    break;
                case STATUS_DOWNLOAD_CANCEL:
                    mTips.setText(mContext.getString(R.string.download_canceled));
                    mProgressBar.setVisibility(View.GONE);
                    break;
                case NETWORK_ERROR_STATUS:
                    // Clears the tip text and shows the network message as a long toast instead.
                    mTips.setText("");
                    mDownloadBtn.setText(mContext.getString(R.string.download_btn));
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(mContext, mContext.getString(R.string.network_is_invalid), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }

}
