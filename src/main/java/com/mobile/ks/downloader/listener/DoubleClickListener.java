package com.mobile.ks.downloader.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that reacts only to a double tap: two clicks on the view within
 * DOUBLE_TAP_TIMEOUT milliseconds call onDoubleClick once.
 */
public abstract class DoubleClickListener implements View.OnClickListener {
    private static final long DOUBLE_TAP_TIMEOUT = 300;
    /**
     * Starting at -300 makes any first click at uptime 0 or later a single tap: now - (-300) is at
     * least 300.
     */
    private long lastClickTime = -DOUBLE_TAP_TIMEOUT;

    @Override
    public void onClick(View view) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < DOUBLE_TAP_TIMEOUT) {
            // Reset so a third quick click starts a new pair instead of firing again.
            lastClickTime = -DOUBLE_TAP_TIMEOUT;
            onDoubleClick(view);
        } else {
            lastClickTime = now;
        }
    }

    public abstract void onDoubleClick(View view);
}
