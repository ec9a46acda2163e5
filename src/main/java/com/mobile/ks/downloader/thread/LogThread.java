/*
 * Sends a signed log record of a URL and title to the log endpoint on a background thread, then
 * posts what=0 to a main-looper handler, which only writes a log line. The post's response is
 * ignored, so the success message is sent whatever the server returns.
 */
package com.mobile.ks.downloader.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.config.AppURL;
import com.mobile.ks.downloader.util.HttpUtil;
import com.mobile.ks.downloader.util.Logger;

import java.util.HashMap;

public class LogThread extends Thread {
    private final Context context;
    private final Handler handler;
    private final String url;
    private final String title;

    public LogThread(Context context, String url, String title) {
        this.context = context;
        this.url = url;
        this.title = title;
        // The callback returns false, so after it runs the Handler's own handleMessage also runs,
        // and for a plain Handler that does nothing.
        handler = new Handler(context.getMainLooper(), this::handleLogResult);
    }

    public boolean handleLogResult(Message msg) {
        handler(msg);
        return false;
    }

    private void handler(Message msg) {
        if (msg.what == 0) {
            Logger.log("log success");
        }
    }


    @Override
    public void run() {
        super.run();

        Message message = handler.obtainMessage();

        HashMap<String, String> params = HttpUtil.getAuthParameters(context);
        params.put("url", url);
        params.put("title", title);
        // The signature is computed before "sign" is put into the map, so it covers the auth
        // parameters, url and title but not itself.
        String sign = HttpUtil.createSign(AppSetting.getAccessKey(context), params);
        params.put("sign", sign);

        HttpUtil.doPost(AppURL.LOG_URL, params);
        message.what = 0;
        handler.sendMessage(message);
    }
}
