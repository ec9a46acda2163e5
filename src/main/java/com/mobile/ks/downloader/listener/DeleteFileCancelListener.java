package com.mobile.ks.downloader.listener;

import android.app.Dialog;

/**
 * Cancel in the delete dialog.
 */
public class DeleteFileCancelListener extends DismissListener {
    /**
     * Only dismisses; the file and its row stay as they were.
     */
    public DeleteFileCancelListener(Dialog dialog) {
        super(dialog);
    }
}
