/*
 * Static helpers over the system ClipboardManager for emptying, setting and reading plain text.
 */
package com.mobile.ks.downloader.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipBoardUtil {
    public static void clear(Context context){

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm==null) {
            return;
        }

        try {
            // The current clip is set again before an empty plain-text clip replaces it; any
            // exception from either call is printed and ignored.
            cm.setPrimaryClip(cm.getPrimaryClip());
            cm.setPrimaryClip(ClipData.newPlainText("",""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void copyText(Context context,String text){
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled "URL" and replaces whatever the clipboard held.
        ClipData cd = ClipData.newPlainText("URL", text);
        cm.setPrimaryClip(cd);
    }

    public static String paste(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is read.
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
            CharSequence text = cm.getPrimaryClip().getItemAt(0).getText();
            // Non-text content (a null CharSequence) counts as empty. An empty string is returned
            // when the clipboard is missing, empty, or holds empty text.
            String copy = text == null ? "" : text.toString();
            if (!TextUtils.isEmpty(copy)) {
                return copy;
            }
        }
        return "";
    }
}
