/*
 * Click handler that opens HelpActivity over MainActivity; it holds the activity only to build the
 * explicit intent and start it.
 */
package com.mobile.ks.downloader;

import android.content.Intent;
import android.view.View;

import com.mobile.ks.downloader.activity.HelpActivity;

/**
 * The help link under the input: opens the help screen.
 */
public class UrlHelpClickListener implements View.OnClickListener {
    private final MainActivity mainActivity;

    public UrlHelpClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        mainActivity.startActivity(new Intent(mainActivity, HelpActivity.class));
    }
}
