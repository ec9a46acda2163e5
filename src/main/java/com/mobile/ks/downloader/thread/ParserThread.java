/*
 * Resolves a shared video link into its details on a background thread. The backend is chosen by
 * URL prefix. The first prefix goes to the parser URL with auth parameters signed by the stored
 * access key, two other prefixes go to a separate HttpUtil helper, and any other link returns
 * without sending a message. On result 0, the fields of "info" are copied into a String map and
 * sent as what=0. Otherwise what=-1 is sent with the server's "msg", and a JSON parse failure is
 * reported as what=-1 with "NETWORK ERROR". ParserHandler hides the loading bar on every message
 * it receives.
 */
package com.mobile.ks.downloader.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.mobile.ks.downloader.MainActivity;
import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.config.AppURL;
import com.mobile.ks.downloader.util.HttpUtil;
import com.mobile.ks.downloader.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParserThread extends Thread{
    private final Context mContext;
    private final String mParseUrl;
    public ParserHandler parserHandler;

    public ParserThread(Context context, ProgressBar progressBar, String parseUrl) {
        super();
        this.mContext = context;
        this.mParseUrl = parseUrl;
        parserHandler = new ParserHandler(context, progressBar);
    }

    @Override
    public void run() {
        super.run();
        Message message = parserHandler.obtainMessage();

        try {
            String resultJsonStr = "";
            // Prefixes are matched exactly, including scheme, host and trailing slash, so an http
            // link or a different host falls through to the early return.
            if (mParseUrl.startsWith("https://v.douyin.com/")) {
                HashMap<String, String> params = HttpUtil.getAuthParameters(mContext);
                params.put("url", mParseUrl);
                String sign = HttpUtil.createSign(AppSetting.getAccessKey(mContext), params);
                params.put("sign", sign);
                resultJsonStr = HttpUtil.doPost(AppURL.PARSER_URL, params);
            } else if (mParseUrl.startsWith("https://vm.tiktok.com/") || mParseUrl.startsWith("https://www.tiktok.com/")) {
                resultJsonStr = HttpUtil.tiktok(mContext, mParseUrl);
            } else {
                // No message is sent here, so the handler is never called and the loading bar
                // stays visible.
                return;
            }

            JSONObject resultJSON = new JSONObject(resultJsonStr);

            int status = resultJSON.getInt("result");
            Logger.log("status===" + status);
            if (status == 0) {
                // getString and getInt throw JSONException if any key is missing, so a single
                // absent field turns the whole result into the "NETWORK ERROR" path.
                JSONObject json = resultJSON.getJSONObject("info");
                HashMap<String, String> userInfo = new HashMap<>();
                userInfo.put("unique_id", json.getString("unique_id"));
                userInfo.put("nickname", json.getString("nickname"));
                userInfo.put("avatar", json.getString("avatar"));
                userInfo.put("desc", json.getString("desc"));
                // size is read as an int and turned into a String, so every value in the map is a
                // String.
                userInfo.put("size", json.getInt("size")+"");
                userInfo.put("image_url", json.getString("image_url"));
                userInfo.put("created_time", json.getString("created_time"));
                userInfo.put("download_url", json.getString("download_url"));

                message.what = 0;
                message.obj = userInfo;
            } else {
                message.what = -1;
                message.obj = resultJSON.getString("msg");
            }
            parserHandler.sendMessage(message);

        } catch (JSONException e) {
            e.printStackTrace();
            message.what = -1;
            message.obj = "NETWORK ERROR";
            parserHandler.sendMessage(message);
        }
    }

    public static class ParserHandler extends Handler {
        private final Context mContext;
        private final ProgressBar mLoadingProgressBar;
        public ParserHandler(Context context, ProgressBar progressBar) {
            super();
            this.mContext = context;
            this.mLoadingProgressBar = progressBar;
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs before the status check, so the loading bar hides on success and failure alike.
            mLoadingProgressBar.setVisibility(View.GONE);
            if (msg.what == 0) {
                HashMap<String, String> info = (HashMap<String, String>)msg.obj;

            }
            MainActivity ma = (MainActivity)mContext;
        }
    }
}
