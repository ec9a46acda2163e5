/*
 * Registers the install on a background thread. It posts the JSON from HttpUtil.getJsonParameters
 * as the "data" field to the check URL and parses the reply. When the result is 0, it packs uid,
 * points, access_key and access_token into a String array and sends it to InstallHandler. The
 * handler stores the install flag, uid, access key and token in AppSetting. InstallHandler is
 * created in the constructor, so it runs on the looper of the thread that built this object.
 */
package com.mobile.ks.downloader.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.config.AppURL;
import com.mobile.ks.downloader.util.HttpUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallThread extends Thread{
    private final Context mContext;
    public InstallHandler installHandler;
    public InstallThread(Context context) {
        super();
        this.mContext = context;
        installHandler = new InstallHandler(context);
    }
    @Override
    public void run() {
        super.run();
        Message message = installHandler.obtainMessage();

        try {

            JSONObject appInfo = HttpUtil.getJsonParameters(mContext);
            HashMap<String, String> map = new HashMap<>();
            map.put("data", appInfo.toString());

            String resultJsonStr = HttpUtil.doPost(AppURL.CHECK_URL, map);

            JSONObject resultJson = new JSONObject(resultJsonStr);
            if (resultJson.getInt("result") == 0) {
                // The array's order is the contract with handleMessage: index 0 is uid, 1 is
                // points, 2 is access_key and 3 is access_token.
                String[] installInfo = {
                        resultJson.getString("uid"),
                        resultJson.getString("points"),
                        resultJson.getString("access_key"),
                        resultJson.getString("access_token"),
                };
                message.what = 0;
                message.obj = installInfo;
            } else {
                // Any non-zero result is sent as -1, and the handler ignores it.
                message.what = -1;
            }
            installHandler.sendMessage(message);

        } catch (JSONException e) {
            e.printStackTrace();
            message.what = -1;
        }
    }

    public static class InstallHandler extends Handler {
        public Context mContext;
        public InstallHandler(Context context) {
            super();
            this.mContext = context;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String[] installInfo = (String[])msg.obj;
                AppSetting.setInstall(mContext, true);
                // Index 1, points, travels in the message but is not saved.
                AppSetting.setUID(mContext, installInfo[0]);
                AppSetting.setAccessKey(mContext, installInfo[2]);
                AppSetting.setAccessToken(mContext, installInfo[3]);
            }
        }
    }
}
