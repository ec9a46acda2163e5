/*
 * Works like ItemMenuListener but for Media rows in MediaFileAdapter. Every action, sharing
 * included, is handed to the adapter with the one Media this listener was built with.
 */
package com.mobile.ks.downloader.listener;

import android.content.DialogInterface;

import com.mobile.ks.downloader.adapter.MediaFileAdapter;
import com.mobile.ks.downloader.model.Media;

/**
 * A download's item menu (R.array.opt_menu) in MediaFileAdapter: share, copy link, rename, save to
 * album, delete, delete all.
 */
public class MediaItemMenuListener implements DialogInterface.OnClickListener {
    private final MediaFileAdapter adapter;
    private final Media media;

    public MediaItemMenuListener(MediaFileAdapter adapter, Media media) {
        this.adapter = adapter;
        this.media = media;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positions follow the menu array's order, as DownloadsScreenTest uses them: 0 share, 1
        // copy link, 2 rename, 3 save to album, 4 delete, 5 delete all. Any other value is
        // ignored.
        switch (which) {
            case 0:
                adapter.share(media);
                break;
            case 1:
                adapter.copyLink(media);
                break;
            case 2:
                adapter.rename(media);
                break;
            case 3:
                adapter.saveFile(media);
                break;
            case 4:
                adapter.deleteFile(media);
                break;
            case 5:
                adapter.deleteAllFile();
                break;
            default:
                break;
        }
    }
}
