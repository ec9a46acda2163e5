/*
 * Dispatches a choice from a downloaded video's item menu by its position. Only sharing is done
 * here, through SystemUtil with the file's path and name and the adapter's mContext. The other
 * five positions call into VideoFileAdapter for the one VideoFile this listener was built with.
 */
package com.mobile.ks.downloader.listener;

import android.content.DialogInterface;

import com.mobile.ks.downloader.adapter.VideoFileAdapter;
import com.mobile.ks.downloader.model.VideoFile;
import com.mobile.ks.downloader.util.SystemUtil;

/**
 * A downloaded video's item menu (R.array.opt_menu): share, copy link, rename, save to album,
 * delete, delete all.
 */
public class ItemMenuListener implements DialogInterface.OnClickListener {
    private final VideoFileAdapter adapter;
    private final VideoFile videoFile;

    public ItemMenuListener(VideoFileAdapter adapter, VideoFile videoFile) {
        this.adapter = adapter;
        this.videoFile = videoFile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped entry's index, so the cases must follow the order of the menu array.
        // An index outside 0 to 5 does nothing.
        switch (which) {
            case 0:
                SystemUtil.shareVideoFile(adapter.mContext, "Share...", videoFile.getFilePath(), videoFile.getFileName());
                break;
            case 1:
                adapter.copyLink(videoFile);
                break;
            case 2:
                adapter.rename(videoFile);
                break;
            case 3:
                adapter.saveFile(videoFile);
                break;
            case 4:
                adapter.deleteFile(videoFile);
                break;
            case 5:
                adapter.deleteAllFile();
                break;
            default:
                break;
        }
    }
}
