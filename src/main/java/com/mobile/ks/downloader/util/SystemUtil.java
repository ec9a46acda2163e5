/*
 * Static helpers for the app's screens: a storage permission check that also requests the
 * permission, dp-to-pixel conversion, date formatting, reading and writing whole text files, and
 * share intents that hand text, images, videos or text files to other apps through the system
 * chooser. File shares go through a FileProvider whose authority is the package name plus
 * ".fileprovider", so that provider must be declared for the app.
 */
package com.mobile.ks.downloader.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mobile.ks.downloader.R;

import org.jsoup.Jsoup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SystemUtil {
    /**
     * Both storage permissions are asked for together in one request.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int REQUEST_EXTERNAL_STORAGE_OPEN_FILE = 1;

    private static final int REQUEST_EXTERNAL_STORAGE_DOWNLOAD_FILE = 2;

    /**
     * Shared with formatter by formatTime; each call resets its time before formatting.
     */
    private static final Calendar cal = Calendar.getInstance(Locale
            .getDefault());

    /**
     * Four-digit year, then two-digit month and day, separated by slashes.
     */
    private static final String mFormatType = "yyyy/MM/dd";

    private static final SimpleDateFormat formatter = new SimpleDateFormat(
            mFormatType, Locale.getDefault());

    /**
     * Returns true when write access is already granted or the device is below API 23, where no
     * runtime grant is needed. Otherwise it starts the request and returns false at once; the
     * user's answer arrives later in the activity's permission callback under permissionCode. Only
     * WRITE_EXTERNAL_STORAGE is checked, but both permissions are requested, and any exception
     * also yields false.
     */
    public static boolean checkPermission(Activity activity, int permissionCode){
        boolean flag = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    flag = false;
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, permissionCode);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            flag = false;
        }
        return flag;

    }

    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: at density
        // 2.75, 10 dp gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Builds its own Calendar and formatter on every call, unlike formatTime. The pattern yields
     * 12 digits with no separators, the hour counted 0-23.
     */
    public static String formatDatetime(long time) {
        Calendar cal = Calendar
                .getInstance(Locale.getDefault());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm",
                Locale.getDefault());

        cal.setTimeInMillis(time);
        return formatter.format(cal.getTime());
    }

    /**
     * Formats milliseconds since the epoch in the default time zone with the shared Calendar and
     * formatter.
     */
    public static String formatTime(long time) {
        cal.setTimeInMillis(time);
        return formatter.format(cal.getTime());
    }

    private void parse(){
        String url = "https://v.kuaishou.com/cXMtBD";
        Logger.log("url====" + url);
        StringBuilder builder = new StringBuilder();
        try {
            URL mUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) mUrl.openConnection();
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setInstanceFollowRedirects(false);
            int status = urlConnection.getResponseCode();
            if(status == HttpURLConnection.HTTP_MOVED_TEMP){
                String location = urlConnection.getHeaderField("Location");

                HttpURLConnection conn = (HttpURLConnection)new URL(location).openConnection();
                conn.setInstanceFollowRedirects(false);
                Logger.log("location====" + location);
                Logger.log("status====" + status);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
                conn.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36");
                conn.setRequestProperty("Host","v.m.chenzhongtech.com");
                conn.setRequestProperty("Referer", url);
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.connect();
                Logger.log("conn.getResponseCode() ===>" + conn.getResponseCode());

                String location2 = "https:" + conn.getHeaderField("Location");
                Logger.log("location2====" + location2);

                urlConnection = (HttpURLConnection) new URL(location2).openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36");
                urlConnection.setRequestProperty("Host","video.kuaishou.com");
                urlConnection.setRequestProperty("Referer", location);
                urlConnection.setRequestProperty("accept", "*/*");
                urlConnection.setRequestProperty("connection", "Keep-Alive");
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                Logger.log("status====" + responseCode);

                if(responseCode==HttpURLConnection.HTTP_OK){
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                    urlConnection.disconnect();
                    String html = builder.toString();
                    Logger.log("html====" + html);
                    Jsoup.parse(html);
                    Logger.log("location====" + location);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins lines with their terminators removed, so a file holding "a\nb" returns "ab", and reads
     * in the default charset; on a missing file or read error it prints the trace and returns
     * whatever was read so far, possibly an empty string.
     */
    public static String readFile(String fileName){
        StringBuilder builder = new StringBuilder();
        //创建缓冲字符流
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(fileName)))) {
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Subject and body come from string resources; createChooser shows the app picker on every
     * call instead of reusing a default app.
     */
    public static void shareApp(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.share_app_title));
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.share_app_content));

        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.share)));
    }

    /**
     * title becomes the chooser heading, while subject and text travel as the standard send
     * extras.
     */
    public static void shareContent(Context context,String title,String subject,String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent,
                title));
    }

    public static void shareImage(Context context,String title,String imagePath, String text) {
        File share = new File(imagePath);
        Uri uri = Uri.fromFile(share);
        Logger.log("uri:" + uri);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        File file = new File(imagePath);
        Uri photoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces every existing flag on the intent rather than adding to it.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            photoURI = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", file);
        } else {
            photoURI = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, photoURI);
        // Setting the URI as the intent data as well as EXTRA_STREAM gives the read grant a URI to
        // apply to and fixes the MIME type to any image.
        intent.setDataAndType(photoURI, "image/*");
        context.startActivity(Intent.createChooser(intent,
                context.getString(R.string.share)));
    }

    /**
     * Always goes through the FileProvider, whatever the API level, so the file must lie under a
     * path configured for that provider or getUriForFile throws IllegalArgumentException; fileName
     * is sent only as the subject.
     */
    public static void shareTxtFile(Context context,String title,String filePath,String fileName) {
        File file = new File(filePath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,fileName);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Follows the same API-level split as shareImage, but with a video MIME type and the chooser
     * titled from resources.
     */
    public static void shareVideoFile(Context context,String title,String filePath,String fileName) {
        File share = new File(filePath);
        Uri video = Uri.fromFile(share);
        Logger.log("uri:" + video);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        File file = new File(filePath);
        Uri videoUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            videoUri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        intent.setDataAndType(videoUri, "video/*");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Creates or overwrites the file with the text in the default charset; IOException propagates,
     * and the stream is closed either way.
     */
    public static void writeFile(String filePath, String sets) throws IOException {
        File file = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(sets.getBytes());
        }
    }

}
