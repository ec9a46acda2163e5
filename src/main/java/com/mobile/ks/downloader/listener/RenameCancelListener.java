package com.mobile.ks.downloader.listener;

import android.app.Dialog;

/**
 * Cancel in the rename dialog.
 */
public class RenameCancelListener extends DismissListener {
    /**
     * Dismissing discards the edited text; the stored name is unchanged.
     */
    public RenameCancelListener(Dialog dialog) {
        super(dialog);
    }
}
