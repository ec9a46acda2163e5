/*
 * Shows an about screen whose title combines the app name with the installed version name read
 * from the package manager, fills the body from a string resource, and logs an about event to
 * Flurry.
 */
package com.mobile.ks.downloader.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mobile.ks.downloader.R;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ImageView titleBack = findViewById(R.id.title_back);
        titleBack.setOnClickListener(v -> finish());

        // Fallback shown when the package lookup for this app's own name throws.
        String versionName = "1.0.0";
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView aboutTitle = findViewById(R.id.about_title);
        // The version resource is formatted with the app name first and the version name second.
        String version = String.format(getString(R.string.version), getString(R.string.app_name), versionName);
        aboutTitle.setText(version);

        TextView aboutContent = findViewById(R.id.about_content);
        aboutContent.setText(getString(R.string.about_content));

        FlurryAgent.logEvent("about");
    }
}
