package com.mobile.ks.downloader.listener;

import android.app.Dialog;
import android.view.View;

/**
 * A dialog's cancel button: closes the dialog and changes nothing else.
 */
abstract class DismissListener implements View.OnClickListener {
    private final Dialog dialog;

    /**
     * Package-private, so only the cancel listeners in this package build one.
     */
    DismissListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Dismissing fires nothing else, so cancelling leaves all data intact.
        dialog.dismiss();
    }
}
