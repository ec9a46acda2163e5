/*
 * Fetches the page behind a media item's short URL on a background thread, reads the JSON it
 * returns, and builds a new Media describing either a single video or an image set. The result
 * goes back as one Message posted to a Handler bound to the main looper. That Handler's callback
 * passes a Media to MainActivity.setVideoInfo or an error code to MainActivity.setError. An
 * "errors" reply or a restricted status also starts a LogThread with the short URL and the
 * download URL from OkHttpsUtil. Construct it, then call start(); run() does the fetching and
 * parsing.
 */
package com.mobile.ks.downloader.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mobile.ks.downloader.MainActivity;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.util.HttpUtil;
import com.mobile.ks.downloader.util.Logger;
import com.mobile.ks.downloader.util.OkHttpsUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteThread extends Thread {
    private final Context context;
    private final MainActivity mainActivity;
    /**
     * Input item: only its short URL is read, and the result is a fresh Media rather than this
     * object.
     */
    private final Media videoFile;
    /**
     * Bound to the main looper in the constructor, so parseHandler and the MainActivity calls it
     * makes run on the UI thread while run() stays on this worker thread.
     */
    private final Handler handler;

    public WebsiteThread(Context context, MainActivity mainActivity, Media videoFile) {
        this.context = context;
        this.mainActivity = mainActivity;
        this.videoFile = videoFile;
        Handler.Callback callback = msg -> {
            parseHandler(msg);
            // Returning false lets Handler.handleMessage run afterwards, which does nothing for a
            // plain Handler.
            return false;
        };
        handler = new Handler(context.getMainLooper(), callback);
    }

    /**
     * Reads the codes set in run(): what 0 means success, with arg1 0 for a video or 1 for an
     * image set and the Media in obj; any other what is an error.
     */
    private void parseHandler(Message msg) {
        if (msg.what==0) {
            //success
            Logger.log("log success");
            switch (msg.arg1) {
                // Case 0 has no break and falls into case 1, so both kinds of media reach
                // setVideoInfo.
                case 0:
                    //下载成功——视频
                case 1:
                    //下载成功——图集
                    Media downloadFile = (Media) msg.obj;
                    mainActivity.setVideoInfo(downloadFile);
                    break;
                default:break;
            }
        } else {
            switch (msg.arg1) {
                // A failed lookup (an "errors" reply, a reply with neither "data" nor "clients", or a
                // JSON or I/O error) sets both what and arg1 to -1, so it is matched here on arg1
                // before the what check below.
                case -1:
                    //下载失败,json报错
                    mainActivity.setError(msg.arg1);
                    break;
                default:
                    // A restricted video sets what and arg2 to -2 but leaves arg1 at the 0 that
                    // obtainMessage gives, so it lands here and setError receives -2.
                    switch (msg.what){
                        case -2:
                            //无权限限制下载
                            mainActivity.setError(msg.arg2);
                            break;                    }
                    break;
            }
        }
    }

    @Override
    public void run() {
        super.run();
        // One Message is taken up front; the branches below fill in its codes before sending it.
        Message msg = handler.obtainMessage();
        // Fetched on this worker thread; the text is parsed as a single JSON object, so a reply
        // that is not JSON ends in the catch block.
        String html = OkHttpsUtil.getWebContent(videoFile.getShortUrl());
        Logger.log("html===="+html);
        try {
            JSONObject json = new JSONObject(html);
            // A top-level "data" key marks the video layout; otherwise the image-set layout under
            // "clients" is tried.
            if (json.has("data")){
                if (json.has("errors")) {
                    msg.what = -1;
                    msg.arg1 = msg.what;
                    handler.sendMessage(msg);
                    new LogThread(context, videoFile.getShortUrl(), OkHttpsUtil.getRealDownloadUrl()).start();
                    return;
                }
                int status = json.getJSONObject("data").getJSONObject("visionVideoDetail").getInt("status");
                Logger.log("status===="+status);
                // A status of 21 is reported with the -2 limit code, and no Media is built.
                if (status==21){
                    msg.arg2 = -2;//limit
                    msg.what = msg.arg2;
                    handler.sendMessage(msg);
                    new LogThread(context, videoFile.getShortUrl(), OkHttpsUtil.getRealDownloadUrl()).start();
                    return;
                }
                String author_id = json.getJSONObject("data").getJSONObject("visionVideoDetail").getJSONObject("author").getString("id");
                String author_name = json.getJSONObject("data").getJSONObject("visionVideoDetail").getJSONObject("author").getString("name");
                String author_avatar = json.getJSONObject("data").getJSONObject("visionVideoDetail").getJSONObject("author").getString("headerUrl");
                String description = json.getJSONObject("data").getJSONObject("visionVideoDetail").getJSONObject("photo").getString("caption");
                String coverUrl = json.getJSONObject("data").getJSONObject("visionVideoDetail").getJSONObject("photo").getString("coverUrl");
                String videoUrl = json.getJSONObject("data").getJSONObject("visionVideoDetail").getJSONObject("photo").getString("photoUrl");
                JSONObject object = json.getJSONObject("data").getJSONObject("visionVideoDetail").getJSONObject("photo");
                long time = object.getLong("timestamp");
                long fileSize = HttpUtil.getFileSize(videoUrl);
                Media file = new Media();
                // mediaData holds a small JSON string with the media id and an is_video flag; the
                // image branch adds image_list to it.
                JSONObject data = new JSONObject();
                data.put("media_id", OkHttpsUtil.getMediaId());
                data.put("is_video", true);
                file.setVideo(true);
                file.setFavorite(false);
                // Type 0 with video true matches arg1 0 below; the image branch uses type 1 with
                // arg1 1.
                file.setType(0);
                file.setMediaData(data.toString());
                file.setFileSize(fileSize);
                // The caption doubles as the file name, while the bgm and cover image paths start
                // empty.
                file.setFileName(description);
                file.setUploadTime(time);
                file.setShortUrl(videoFile.getShortUrl());
                file.setUserId(author_id);
                file.setUserName(author_name);
                file.setUserAvatarUrl(author_avatar);
                file.setBgmPath("");
                file.setCoverImagePath("");
                file.setCoverImageUrl(coverUrl);
                file.setRealVideoUrl(videoUrl);
                msg.what = 0;
                msg.arg1 = 0;
                msg.obj=file;
                handler.sendMessage(msg);
            } else {
                if (json.has("clients")) {
                    JSONArray imgArray = new JSONArray();
                    // Image-set entries sit under clients.graphqlServerClient, keyed as
                    // "VideoFeed:" plus the media id from OkHttpsUtil; its imgUrls.json array
                    // lists the picture URLs.
                    JSONArray imgsJson = json.getJSONObject("clients").getJSONObject("graphqlServerClient").getJSONObject("VideoFeed:" + OkHttpsUtil.getMediaId()).getJSONObject("imgUrls").getJSONArray("json");
                    int imgSize = imgsJson.length();
                    for (int i = 0; i < imgSize; i++) {
                        String img = imgsJson.getString(i);
                        // Each URL has ".webp" swapped for ".jpg" before it is stored, so a.webp
                        // becomes a.jpg; the array length also becomes the image total.
                        imgArray.put(img.replace(".webp", ".jpg"));
                        Logger.log(img);
                    }
                    // The feed's user.id is itself a key into graphqlServerClient, and that entry
                    // holds the author's id, name and avatar.
                    String userToken = json.getJSONObject("clients").getJSONObject("graphqlServerClient").getJSONObject("VideoFeed:" + OkHttpsUtil.getMediaId()).getJSONObject("user").getString("id");
                    String id = json.getJSONObject("clients").getJSONObject("graphqlServerClient").getJSONObject(userToken).getString("id");
                    String name = json.getJSONObject("clients").getJSONObject("graphqlServerClient").getJSONObject(userToken).getString("name");
                    String avatar = json.getJSONObject("clients").getJSONObject("graphqlServerClient").getJSONObject(userToken).getString("avatar");
                    String description = json.getJSONObject("clients").getJSONObject("graphqlServerClient").getJSONObject("VideoFeed:" + OkHttpsUtil.getMediaId()).getString("caption");
                    String poster = json.getJSONObject("clients").getJSONObject("graphqlServerClient").getJSONObject("VideoFeed:" + OkHttpsUtil.getMediaId()).getString("poster");
                    long uploadTime = 0;
                    // Upload time comes from the poster URL path: the text after "/upic/" (six
                    // characters, hence +6) up to the last slash is parsed as yyyy/MM/dd/HH in the
                    // default time zone. Without that marker, or on a parse error, the time stays
                    // 0.
                    if (poster.contains("/upic/")) {
                        String uploadTimeStr = poster.substring(poster.indexOf("/upic/") + 6, poster.lastIndexOf("/"));
                        Logger.log("uploadTimestamp===" + uploadTimeStr);
                        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd/HH", Locale.getDefault());
                        try {
                            uploadTime = format.parse(uploadTimeStr).getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    Media file = new Media();
                    JSONObject data = new JSONObject();
                    data.put("media_id", OkHttpsUtil.getMediaId());
                    data.put("is_video", false);
                    data.put("image_list", imgArray.toString());
                    file.setVideo(false);
                    file.setFavorite(false);
                    file.setType(1);
                    file.setMediaData(data.toString());
                    file.setVideoId(OkHttpsUtil.getMediaId());
                    file.setImageTotal(imgSize);
                    file.setImageListUrl(imgArray.toString());
                    // For an image set, the file size field holds the number of images, not a byte
                    // count.
                    file.setFileSize(imgSize);
                    file.setFileName(description);
                    file.setUploadTime(uploadTime);
                    file.setShortUrl(videoFile.getShortUrl());
                    file.setUserId(id);
                    file.setUserName(name);
                    file.setUserAvatarUrl(avatar);
                    file.setBgmPath("");
                    file.setCoverImagePath("");
                    file.setCoverImageUrl(poster);
                    file.setRealVideoUrl("");
                    msg.what = 0;
                    msg.arg1 = 1;
                    msg.obj = file;
                    handler.sendMessage(msg);
                } else {
                    // With neither "data" nor "clients", -1 is sent and no LogThread is started.
                    msg.what = -1;
                    msg.arg1 = msg.what;
                    handler.sendMessage(msg);
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            msg.what = -1;
            msg.arg1 = msg.what;
            msg.obj = "Json Error";
            handler.sendMessage(msg);
        }
    }
}
