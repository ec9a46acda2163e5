package com.mobile.ks.downloader;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mobile.ks.downloader.util.Logger;

/**
 * Told by MobileAds when the ads SDK has finished starting; the banner is requested either way.
 */
public enum AdsInitializationListener implements OnInitializationCompleteListener {
    /**
     * A single stateless instance, so the same listener can be passed to MobileAds every time.
     */
    INSTANCE;

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        // Only logs which adapters reported; the outcome changes nothing, since the banner is
        // requested either way.
        Logger.log("ads initialized====" + initializationStatus.getAdapterStatusMap().keySet());
    }
}
