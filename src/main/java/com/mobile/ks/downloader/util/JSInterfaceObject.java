/*
 * Receives a page's HTML from JavaScript running in a WebView and saves it to a file at a fixed
 * path, replacing any earlier copy.
 */
package com.mobile.ks.downloader.util;

import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JSInterfaceObject {

    /**
     * Creates or truncates the file and writes the text in the platform default charset;
     * IOException reaches the caller, and try-with-resources closes the stream either way.
     */
    public static void writeFile(String filePath,String sets)throws IOException {
        File file=new File(filePath);
        try (FileOutputStream fos=new FileOutputStream(file)) {
            byte[] bytes=sets.getBytes();
            fos.write(bytes);
        }
    }

    /**
     * Callable from page JavaScript through the name given to addJavascriptInterface; write errors
     * are only printed, never returned to the page.
     */
    @JavascriptInterface
    public void getHtmlSource(final String html) {
        Logger.log("source=====" + html);
        try {
            String path = "/storage/emulated/0/Android/data/com.mobile.ks.downloader.debug/files/Download/source.html";
            writeFile(path,html);
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
