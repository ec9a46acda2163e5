/*
 * Keeps the app's settings in the default SharedPreferences as static get/set pairs, and works out
 * the directories used for downloads, media and thumbnails. Each getter reads its key with a fixed
 * default, so a key that was never written comes back as an empty string, as false, or as true for
 * PASTE_ACTION. Each setter writes through apply(). That call updates the in-memory preferences at
 * once and saves to disk in the background, so a getter called right after sees the new value.
 */
package com.mobile.ks.downloader.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.mobile.ks.downloader.util.Logger;

public class AppSetting {

    /**
     * Negative, so it cannot be confused with any HTTP status code, since those are all positive.
     */
    public static final int NETWORK_ERROR_STATUS = -1000;
    /**
     * Appended directly to the storage root, and the trailing slash lets a file name be added
     * without a separator. For example, root /storage/emulated/0 gives
     * /storage/emulated/0/Qudouyin/downloads/.
     */
    public static final String DOWNLOADS_DIR = "/Qudouyin/downloads/";

    public static String getAccessKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ACCESS_KEY", "");
    }

    public static String getAccessToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ACCESS_TOKEN", "");
    }

    public static boolean getConvertDatabase(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CONVERT_DATABASE", false);
    }

    /**
     * Builds the path on the shared external storage root, outside the app-specific directories,
     * and logs it first. It does not check the mount state, which isExistSDCard reports
     * separately.
     */
    public static String getDownloadsDir() {
        Logger.log("Environment.getExternalStorageDirectory()+ AppSetting.DOWNLOADS_DIR===" + Environment.getExternalStorageDirectory() + DOWNLOADS_DIR);
        return Environment.getExternalStorageDirectory() + DOWNLOADS_DIR;
    }

    public static boolean getInstall(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("INSTALL", false);
    }

    /**
     * Needs external storage to be available: getExternalFilesDir returns null otherwise, and
     * getAbsolutePath on that null would throw NullPointerException.
     */
    public static String getMediaDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }

    /**
     * The only flag here that defaults to true.
     */
    public static boolean getPasteAction(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PASTE_ACTION", true);
    }

    public static String getThumbnailDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    public static String getUID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("UID", "");
    }

    public static boolean getUpgradeDatabase(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("UPGRADE_DATABASE", false);
    }

    /**
     * A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so this returns false for it.
     */
    public static boolean isExistSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The key literal must match the one in getAccessKey exactly, and every setter below has the
     * same pairing with its getter.
     */
    public static void setAccessKey(Context context, String string) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ACCESS_KEY", string);
        editor.apply();
    }

    public static void setAccessToken(Context context, String string) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("ACCESS_TOKEN", string);
        editor.apply();
    }

    public static void setConvertDatabase(Context context, boolean convertDatabase) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("CONVERT_DATABASE", convertDatabase);
        editor.apply();
    }

    public static void setInstall(Context context, boolean isInstall) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("INSTALL", isInstall);
        editor.apply();
    }

    public static void setPasteAction(Context context, boolean paste) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("PASTE_ACTION", paste);
        editor.apply();
    }

    public static void setUID(Context context, String string) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("UID", string);
        editor.apply();
    }

    public static void setUpgradeDatabase(Context context, boolean upgradeDatabase) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("UPGRADE_DATABASE", upgradeDatabase);
        editor.apply();
    }

}
