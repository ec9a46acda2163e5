/*
 * Handles taps on MainActivity's toolbar menu. Three items start another screen or share the app,
 * and the paste item flips a stored boolean setting. The constructor copies the stored value onto
 * the paste item's check mark once. Each later tap saves the setting first and then sets the check
 * mark, so the two stay equal.
 */
package com.mobile.ks.downloader;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.mobile.ks.downloader.activity.AboutActivity;
import com.mobile.ks.downloader.activity.HelpActivity;
import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.util.SystemUtil;

/**
 * The toolbar menu of MainActivity: Help, Share, About and the Auto-paste switch, whose check
 * mark follows AppSetting.getPasteAction.
 */
public class MainMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    private final MainActivity mainActivity;

    public MainMenuItemClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Looks the toolbar up in the activity, so the activity's content view must already be
        // set; otherwise findViewById returns null and the next call throws a
        // NullPointerException.
        Toolbar toolbar = mainActivity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_paste).setChecked(AppSetting.getPasteAction(mainActivity));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_help) {
            mainActivity.startActivity(new Intent(mainActivity, HelpActivity.class));
        } else if (id == R.id.action_share) {
            SystemUtil.shareApp(mainActivity);
        } else if (id == R.id.action_about) {
            mainActivity.startActivity(new Intent(mainActivity, AboutActivity.class));
        } else if (id == R.id.action_paste) {
            // Reads the stored value, not item.isChecked(), so the toggle follows the setting. For
            // example, stored true gives paste false, which is saved and then shown unchecked.
            boolean paste = !AppSetting.getPasteAction(mainActivity);
            AppSetting.setPasteAction(mainActivity, paste);
            item.setChecked(paste);
        } else {
            // Returns false for ids it does not handle, marking the item as not consumed; the four
            // handled ids fall through to true.
            return false;
        }
        return true;
    }
}
