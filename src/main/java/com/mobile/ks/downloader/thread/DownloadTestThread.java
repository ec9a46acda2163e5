/*
 * Downloads a single URL on its own thread into a new .mp4 file in the given directory, copying
 * the body in 1 KB chunks with no progress reporting; an IOException is printed and ends the
 * thread.
 */
package com.mobile.ks.downloader.thread;

import com.mobile.ks.downloader.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTestThread extends Thread {
    private String mUrl;
    private String mTitle;
    private String mDownloadDir;

    public DownloadTestThread(String url, String title, String downloadDir) {
        mUrl = url;
        mTitle = title;
        mDownloadDir = downloadDir;
    }

    @Override
    public void run() {
        super.run();

        try {
            URL url = new URL(mUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // The length is only logged and doesn't bound or check the copy.
            int totalSize = urlConnection.getContentLength();
            InputStream inputStream = urlConnection.getInputStream();
            // Appending System.currentTimeMillis() to the title gives each run a separate file
            // name, so earlier downloads are not overwritten.
            String downloadDocName = mDownloadDir + "/" + mTitle + System.currentTimeMillis() + ".mp4";
            Logger.log("getDownloadDocName====" + downloadDocName);
            Logger.log("url====" + url);
            Logger.log("totalSize====" + totalSize);
            OutputStream outputStream = new FileOutputStream(downloadDocName);

            int len;
            byte[] buf = new byte[1024];
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
            inputStream.close();
            outputStream.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
