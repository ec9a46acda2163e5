package com.mobile.ks.downloader.listener;

import android.app.Dialog;

/**
 * Cancel in the delete-all dialog.
 */
public class DeleteAllCancelListener extends DismissListener {
    /**
     * Only dismisses; the delete-all confirm button does the deleting.
     */
    public DeleteAllCancelListener(Dialog dialog) {
        super(dialog);
    }
}
