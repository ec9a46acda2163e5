/*
 * Shows the static help layout, closes when the title's back arrow is tapped, and logs a help
 * event to Flurry each time it is created.
 */
package com.mobile.ks.downloader.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.mobile.ks.downloader.R;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ImageView titleBack = findViewById(R.id.title_back);
        titleBack.setOnClickListener(v -> finish());

        FlurryAgent.logEvent("help");
    }
}
