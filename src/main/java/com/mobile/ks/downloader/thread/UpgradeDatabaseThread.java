/*
 * Rewrites every Media in the given list into the database on a background thread. Each item is
 * first marked as a video with empty media data and is then added through addVideoItem2. It then
 * posts what=0 to a handler on the main looper, which logs and calls
 * MainActivity.upgradeDatabaseFinished. The context must therefore be a MainActivity.
 */
package com.mobile.ks.downloader.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mobile.ks.downloader.MainActivity;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.Logger;

import java.util.List;

public class UpgradeDatabaseThread extends Thread {
    private final Context context;
    private final Handler handler;
    /**
     * Each element is changed in place by run before it is stored, so callers holding the same
     * Media objects see the video flag and the empty media data.
     */
    public List<Media> mediaList;

    public UpgradeDatabaseThread(Context context, List<Media> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
        // Bound to the main looper, so the finish callback runs on the UI thread even though run
        // executes here.
        handler = new Handler(context.getMainLooper(), this::handleUpgradeResult);
    }

    public boolean handleUpgradeResult(Message msg) {
        handler(msg);
        return false;
    }

    private void handler(Message msg) {
        if (msg.what == 0) {
            Logger.log("log success");
            ((MainActivity) context).upgradeDatabaseFinished();
        }
    }


    @Override
    public void run() {
        super.run();

        Message message = handler.obtainMessage();

        // Items are written one at a time in list order; an empty list skips straight to the
        // finish message.
        for(Media media:mediaList) {
            media.setVideo(true);
            media.setMediaData("");
            DatabaseUtil.getInstance(context).addVideoItem2(media);
        }

        message.what = 0;
        handler.sendMessage(message);
    }
}
