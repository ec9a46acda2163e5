/*
 * Main screen of a downloader for short-video share links. A link typed in or taken from the
 * clipboard is cut out of the text by extractUrl, and parse hands it to WebsiteThread with a fresh
 * Media. If setError(-1) is then called, the same link is loaded in the WebView instead. There,
 * the page HTML is sent back through a JavaScript bridge to getVideoInfo, and setVideoInfo shows
 * the result. The download button's label doubles as its state (download, cancel, open file), and
 * download threads report back through setResultInfo. On the first creation per process the
 * activity also runs database setup tasks, and it always shows a banner ad.
 */
package com.mobile.ks.downloader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.flurry.android.FlurryAgent;
import com.mobile.ks.downloader.activity.DownloadedVideoActivity;
import com.mobile.ks.downloader.activity.PhotoActivity;
import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.model.Media;
import com.mobile.ks.downloader.thread.DownloadPhotoThread;
import com.mobile.ks.downloader.thread.DownloadThread;
import com.mobile.ks.downloader.thread.InstallThread;
import com.mobile.ks.downloader.thread.LogThread;
import com.mobile.ks.downloader.thread.UpgradeDatabaseThread;
import com.mobile.ks.downloader.thread.WebsiteThread;
import com.mobile.ks.downloader.transform.AvatarTransformation;
import com.mobile.ks.downloader.util.ClipBoardUtil;
import com.mobile.ks.downloader.util.DatabaseUtil;
import com.mobile.ks.downloader.util.HttpUtil;
import com.mobile.ks.downloader.util.Logger;
import com.mobile.ks.downloader.util.MD5;
import com.mobile.ks.downloader.util.OkHttpsUtil;
import com.mobile.ks.downloader.util.SystemUtil;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mediaFile is the item being looked up or downloaded, and most methods read or replace it.
 * isCheckUrl and isRequestRunning control, per lookup, which video URL is kept and whether images
 * are loaded.
 */
public class MainActivity extends AppCompatActivity {

    public static final int DEFAULT_STATE = 0;

    /**
     * Static, so the setup block in onCreate runs once per process rather than once per activity
     * instance, for example not again after a screen rotation.
     */
    private static boolean isInstall = false;

    private ImageView parserBtn;
    private Button downloadBtn;
    private LinearLayout contentLayout;
    private ProgressBar loadingProgressBar;
    private ProgressBar downloadingProgressBar;
    private EditText inputUrl;
    public TextView urlHelp;

    /**
     * Folder where videos and image sets are written: a "kuaishou" subfolder of the app's Movies
     * folder, or the Movies folder itself if that subfolder cannot be created.
     */
    private String downloadVideoDir;

    private WebView wvTask;

    /**
     * Holds the title last built by extractTitle.
     */
    private static String downloadVideoName = "";
    private DownloadThread downloadThread;
    private DownloadPhotoThread downloadPhotoThread;

    private TextView urlTips, downloadTips;
    private TextView userId;
    private TextView videoUploadTime;
    private TextView nickname;
    private TextView videoDesc;
    private TextView videoSize;
    private ImageView avatar;
    private ImageView videoImage;
    private ScrollView scrollView;

    /**
     * Replaced by parse for each new lookup and by setVideoInfo when results arrive, so a running
     * download thread keeps the object it was given.
     */
    private Media mediaFile;
    private static final int REQUEST_EXTERNAL_STORAGE_OPEN_FILE = 1;

    /**
     * Set when a lookup starts and cleared in finish; showMediaInfo loads cover and avatar images
     * only while it is true.
     */
    private boolean isRequestRunning = false;
    /**
     * Guards shouldInterceptRequest so only the first ".mp4" request of a lookup sets the real
     * video URL and size; parse and parseWebView reset it to false.
     */
    private boolean isCheckUrl = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mediaFile = new Media();
        // If mkdirs fails, the code falls back to the plain Movies folder rather than stopping, so
        // later paths are built from downloadVideoDir and not from a fixed subfolder.
        downloadVideoDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/kuaishou";
        File file = new File(downloadVideoDir);
        if (!file.isDirectory()) {
            boolean isMkDir = file.mkdirs();
            if (!isMkDir) {
                downloadVideoDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
            }
        }
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initView();
        // The four setup steps below are tied to stored AppSetting flags, so each runs only until
        // its flag is set.
        if (!isInstall) {
            isInstall = true;
            // On a fresh install the conversion flag is set first, so the conversion below is
            // skipped, since there are no older files to import.
            if (!AppSetting.getInstall(this)) {
                AppSetting.setConvertDatabase(this, true);
                new InstallThread(this).start();
            }

            // Conversion reads the disk and the database, so it runs on a plain background thread.
            // The flag is set only after convertDatabase returns, so a run that is cut short is
            // repeated next launch.
            if (!AppSetting.getConvertDatabase(this)) {
                new Thread(() -> {
                    convertDatabase();
                    AppSetting.setConvertDatabase(this, true);
                }).start();
            }

            // Stored videos are loaded here on the main thread. If there are any, a notice is
            // shown and the list goes to UpgradeDatabaseThread; upgradeDatabaseFinished hides the
            // notice and sets the flag. If the list is empty the flag stays unset and the check
            // repeats on the next process start.
            if (!AppSetting.getUpgradeDatabase(this)) {
                List<Media> ls = DatabaseUtil.getInstance(this).queryVideoList(1, 1000);
                Logger.log("ls.size====" + ls.size());
                if (ls.size() > 0) {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    urlTips.setVisibility(View.VISIBLE);
                    urlTips.setText(getString(R.string.upgrading_database));
                    new UpgradeDatabaseThread(MainActivity.this, ls).start();
                }
            }
        }

        // The banner below is built in code and added to the ad_layout container, using the unit
        // ID held in BANNER_AD_UNIT_ID.
        MobileAds.initialize(this, AdsInitializationListener.INSTANCE);

        LinearLayout mContainer = findViewById(R.id.ad_layout);
        AdView mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(BANNER_AD_UNIT_ID);
        mContainer.addView(mAdView);
        // Create an ad request.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        mAdView.loadAd(adRequestBuilder.build());
        FlurryAgent.logEvent("main_ads");

    }

    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";


    /**
     * Works only when the database has no videos. It stores each existing file in the download
     * folder as a video row, with its duration, which stays 0 if the file cannot be read as media.
     */
    private void convertDatabase() {
        // Runs on the background thread started in onCreate, which is why the failure toast below
        // goes through runOnUiThread.
        DatabaseUtil databaseUtil = DatabaseUtil.getInstance(this);
        List<Media> videoFileList = databaseUtil.queryVideoList(1, 200);
        // Any stored row at all skips the import, so files are never added twice across runs.
        if (videoFileList.size() == 0) {
            String videoPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/kuaishou";
            String filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            File dir = new File(videoPath);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        Media videoFile = new Media();
                        // read the video duration
                        int duration = 0;
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        // A file that is not readable media throws here and keeps duration 0. A
                        // missing duration makes parseInt throw NumberFormatException, a subclass
                        // of IllegalArgumentException, so that case is caught too.
                        try {
                            mmr.setDataSource(file.getAbsolutePath());
                            duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        } finally {
                            try {
                                mmr.release();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // The thumbnail name is the MD5 of the video's absolute path plus ".jpg"
                        // in the Pictures folder, the same rule downloadFile uses, so imported and
                        // downloaded rows point to thumbnails in the same way.
                        File thumb = new File(filePath + "/" + MD5.md5(file.getAbsolutePath()) + ".jpg");
                        // The stored name is the file name without its last extension, for example
                        // "abc.mp4" becomes "abc".
                        videoFile.setFileName(file.getName().substring(0, file.getName().lastIndexOf(".")));
                        videoFile.setFilePath(file.getAbsolutePath());
                        videoFile.setFileSize(file.length());
                        videoFile.setThumbnailPath(thumb.getAbsolutePath());
                        videoFile.setUploadTime(file.lastModified());
                        videoFile.setVideoDuration(duration);
                        videoFile.setShortUrl("");
                        videoFile.setUserId("");
                        videoFile.setUserName("");
                        videoFile.setUserAvatarPath("");
                        videoFile.setBgmPath("");
                        videoFile.setCoverImagePath("");
                        Logger.log("video name=====" + videoFile.getFileName());
                        Logger.log("video duration=====" + duration);
                        databaseUtil.addVideoItem(videoFile);
                    }
                }
            } else {
                boolean isMkDir = dir.mkdirs();
                if (!isMkDir) {
                    runOnUiThread(() -> Toast.makeText(this, "Create Dir failed", Toast.LENGTH_SHORT).show());
                }
            }

        }
    }

    /**
     * Only the keyboard's search action starts a lookup. Both branches return false, so the
     * editor's default handling of the action still runs.
     */
    public boolean onSearchKeyPressed(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            parse();
            return false;
        }
        return false;
    }

    /**
     * Needs a lookup to have filled mediaFile first: with no file name it returns without changing
     * the UI. Videos go to DownloadThread with a handler bound to the given views, and image sets
     * go to DownloadPhotoThread. Both thread fields stay set so the cancel branch and
     * setResultInfo can reach them.
     */
    private void downloadFile(Button btn, ProgressBar progressBar, TextView tips) {
        String title = "";
        String fileName = mediaFile.getFileName();
        Logger.log("fileName===" + fileName);
        // The caption from the page becomes the title after cleaning by extractTitle. A null name
        // means no lookup result yet.
        if (fileName != null) {
            title = extractTitle(fileName);
        } else {
            return;
        }
        // The video file name is the MD5 of the short link, so the same link always maps to the
        // same path in downloadVideoDir.
        String filePath = downloadVideoDir + "/" + MD5.md5(mediaFile.getShortUrl()) + ".mp4";
        mediaFile.setFileName(title);
        mediaFile.setFilePath(filePath);
        // The thumbnail name is the MD5 of the video path, matching the rule used in
        // convertDatabase.
        String thumbPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + MD5.md5(filePath) + ".jpg";
        mediaFile.setThumbnailPath(thumbPath);
        tips.setText(getString(R.string.start_downloading));
        btn.setText(getString(R.string.download_cancel_btn));
        progressBar.setVisibility(View.VISIBLE);
        // The UI is switched to its downloading state before the thread starts, so the button
        // already reads "cancel" when the first progress message arrives.
        if (mediaFile.isVideo()) {
            DownloadThread.DownloadHandler downloadHandler = new DownloadThread.DownloadHandler(MainActivity.this, btn, progressBar, tips);
            downloadThread = new DownloadThread(MainActivity.this, mediaFile, downloadHandler);
            downloadThread.setDownloadDocName(filePath);
            downloadThread.start();
        } else {
            // Each image becomes its own Media that copies the post's metadata, with its source
            // URL kept in coverImageUrl and the set size in imageTotal.
            ArrayList<Media> ls = new ArrayList<>();
            Logger.log("mediaFile.getImageListUrl()=====" + mediaFile.getImageListUrl());
            try {
                // getImageListUrl is read as a JSON array of image URLs. If parsing fails part
                // way, the thread still starts with the images collected so far, possibly none.
                JSONArray photoList = new JSONArray(mediaFile.getImageListUrl());
                int size = photoList.length();
                for (int i = 0; i < size; i++) {
                    // Images are numbered from 1: a set of 3 gives image_<md5>_1.jpeg,
                    // image_<md5>_2.jpeg and image_<md5>_3.jpeg, all from the same short-link
                    // hash.
                    String imagePath = downloadVideoDir + "/image_" +  MD5.md5(mediaFile.getShortUrl()) + "_" + (i + 1) + ".jpeg";
                    Media image = new Media();
                    image.setFileName(mediaFile.getFileName());
                    image.setFilePath(imagePath);
                    image.setFileSize(0);
                    image.setThumbnailPath(mediaFile.getThumbnailPath());
                    image.setUploadTime(mediaFile.getUploadTime());
                    image.setVideoDuration(0);
                    image.setShortUrl(mediaFile.getShortUrl());
                    image.setUserId(mediaFile.getUserId());
                    image.setUserName(mediaFile.getUserName());
                    image.setUserAvatarPath(mediaFile.getUserAvatarPath());
                    image.setBgmPath(mediaFile.getBgmPath());
                    image.setCoverImagePath(mediaFile.getCoverImagePath());
                    image.setImageTotal(size);
                    image.setVideo(false);
                    image.setType(1);
                    image.setFavorite(false);
                    image.setUserAvatarUrl(mediaFile.getUserAvatarUrl());
                    image.setCoverImageUrl(photoList.getString(i));
                    ls.add(image);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // The activity is passed twice, once as the context and once as the object the thread
            // reports to.
            downloadPhotoThread = new DownloadPhotoThread(MainActivity.this, MainActivity.this, ls);
            downloadPhotoThread.start();
        }

    }

    /**
     * Keeps only runs of ASCII letters, digits, CJK ideographs and ASCII or full-width commas,
     * each followed by a space. For example, "Cat video! #fun" gives "Cat video fun " with a
     * trailing space. The result is also stored in downloadVideoName.
     */
    private String extractTitle(String input) {
        Pattern pattern = Pattern.compile("[a-zA-Z0-9\\u4e00-\\u9fa5,，]+", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            sb.append(matcher.group());
            sb.append(" ");
        }
        // If nothing matched, for example a caption made only of emoji, the title falls back to
        // "<user name>_<formatted upload time>".
        downloadVideoName = sb.toString();
        if (downloadVideoName.equals("")) {
            downloadVideoName = mediaFile.getUserName() + "_" + SystemUtil.formatDatetime(mediaFile.getUploadTime());
        }

        return downloadVideoName;
    }

    private static String extractUrl(String input) {
        String patternStr = "https://v.kuaishou.com/[a-zA-Z0-9]+";
        Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        String rs = "";
        if (matcher.find()) {
            rs = matcher.group();
        }
        if (rs.length() > 0) {
            return rs;
        }

        patternStr = "https://v.kuaishouapp.com/s/[a-zA-Z0-9]+";
        pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(input);
        rs = "";
        if (matcher.find()) {
            rs = matcher.group();
        }
        if (rs.length() > 0) {
            return rs;
        }

        patternStr = "https://www.kuaishou.com/f/[a-zA-Z0-9_-]+";
        pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(input);
        rs = "";
        if (matcher.find()) {
            rs = matcher.group();
        }
        if (rs.length() > 0) {
            return rs;
        }

        patternStr = "https://www.kuaishou.com/short-video/[a-zA-Z0-9_-]+";
        pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(input);
        rs = "";
        if (matcher.find()) {
            rs = matcher.group();
        }
        return rs;
    }

    /**
     * Posted to the window's decor view, so the clipboard is read on a later main-thread pass
     * after onResume rather than during it.
     */
    private void getClipboardData() {
        getWindow().getDecorView().post(() -> {
            String content;
            // Only when the paste setting is on. The whole clip text is copied into the input, not
            // just the link, and parse later cuts the link out with extractUrl.
            if (AppSetting.getPasteAction(this)) {
                content = ClipBoardUtil.paste(this);
                // The lazy "(.*?)" can match nothing, so each check passes whenever the clip
                // contains the link prefix anywhere. Several checks may pass, and each one sets
                // the same text.
                String pattern = "https://v.kuaishou.com/(.*?)";
                Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(content);
                if (m.find()) {
                    inputUrl.setText(content);
                }
                pattern = "https://v.kuaishouapp.com/s/(.*?)";
                p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                m = p.matcher(content);
                if (m.find()) {
                    inputUrl.setText(content);
                }

                pattern = "https://www.kuaishou.com/f/(.*?)";
                p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                m = p.matcher(content);
                if (m.find()) {
                    inputUrl.setText(content);
                }

                pattern = "https://www.kuaishou.com/short-video/(.*?)";
                p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                m = p.matcher(content);
                if (m.find()) {
                    inputUrl.setText(content);
                }
            }
        });
    }

    /**
     * Called from the JavaScript bridge with the page HTML. It finds the inline script that
     * assigns the page data and parses the JSON from its first "{". It then fills mediaFile as a
     * video and returns that same object. With no such script, or on a JSON error, mediaFile comes
     * back unchanged.
     */
    private Media getVideoInfo(String source) {
        String script = "";
        Iterator<Element> iterator = Jsoup.parse(source).getElementsByTag("script").iterator();
        while (iterator.hasNext()) {
            String data = iterator.next().data();
            // Only the first script whose text begins exactly with this assignment is used. Any
            // leading whitespace makes it not match.
            if (data.startsWith("window.pageData=")) {
                script = data.substring(data.indexOf("{"));
                Logger.log("script====" + script);
                break;
            }
        }
        // All fields are read before any setter runs, so a missing key throws before mediaFile is
        // touched and leaves it as it was.
        if(!script.equals("")){
           try {
               JSONObject contentJson = new JSONObject(script);
               JSONObject videoJson = contentJson.getJSONObject("video");
               String shareCover = videoJson.getString("shareCover");
               String caption = videoJson.getString("caption");
               JSONObject user = contentJson.getJSONObject("user");
               String avatar = user.getString("avatar");
               String authorId = user.getString("eId");
               String nickname = user.getString("name");
               // The upload time comes from rawPhoto.timestamp and is stored as a long for
               // SystemUtil.formatTime and formatDatetime to format.
               long uploadTime = contentJson.getJSONObject("rawPhoto").getLong("timestamp");
               mediaFile.setVideo(true);
               mediaFile.setFileName(caption);
               mediaFile.setUploadTime(uploadTime);
               mediaFile.setUserId(authorId);
               mediaFile.setUserName(nickname);
               mediaFile.setUserAvatarUrl(avatar);
               mediaFile.setBgmPath("");
               mediaFile.setCoverImagePath("");
               mediaFile.setCoverImageUrl(shareCover);
               // The media_id comes from OkHttpsUtil, and the total starts at 0.
               mediaFile.setMediaData("{\"media_id\":\"" + OkHttpsUtil.getMediaId() + "\",\"total\":0}");
           } catch (JSONException ex) {
               ex.printStackTrace();
           }
       }
        return mediaFile;
    }

    /**
     * Finds all views and wires their listeners. It also sets up the WebView used by the fallback
     * lookup: user agent, caching, the JavaScript bridge, request filtering and the page-finished
     * hook that sends the HTML back.
     */
    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Tints the toolbar's overflow icon white.
        Drawable drawable = toolbar.getOverflowIcon();
        drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP));
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new MainMenuItemClickListener(this));
        wvTask = findViewById(R.id.webview);
        wvTask.setKeepScreenOn(true);
        WebSettings webSettings = wvTask.getSettings();
        // This fixed mobile-browser user agent is sent on every WebView request.
        String ua = "Mozilla/5.0 (Linux; U; Android 8.1.0; zh-cn; BLA-AL00 Build/HUAWEIBLA-AL00)" +
                " AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/57.0.2987.132" +
                " MQQBrowser/8.9 Mobile Safari/537.36";
        webSettings.setUserAgentString(ua);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(false);
        // No caching, so every fallback lookup fetches the page again and its requests pass
        // through shouldInterceptRequest again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setGeolocationDatabasePath(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)[0].getAbsolutePath() : Environment.getDownloadCacheDirectory().getAbsolutePath());
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // The name "htmlSourceObj" must match the object name in the script injected by
        // onPageFinished.
        wvTask.addJavascriptInterface(new JSInterfaceObject(), "htmlSourceObj");
        // This small HTML body is used as the response for requests filtered in
        // shouldInterceptRequest. The single stream object is shared by all of those responses.
        byte[] bt = "<html><title>KS</title><body><a href=\"https://www.baidu.com\">KS</a></body><html>".getBytes();
        InputStream targetStream = new ByteArrayInputStream(bt);
        // Overrides three WebView callbacks: onPageFinished sends the page HTML back to Java,
        // shouldInterceptRequest filters requests and records the video URL, and
        // shouldOverrideUrlLoading leaves navigation to the WebView.
        wvTask.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Sends the loaded document's HTML, wrapped in a head tag, to
                // JSInterfaceObject.getHtmlSource. Loading is stopped right after, since only the
                // HTML is needed.
                wvTask.loadUrl("javascript:window.htmlSourceObj.getHtmlSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                wvTask.stopLoading();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                // Requests for these two hosts and for any ".css" file are answered locally with
                // the placeholder HTML and never reach the network.
                if (url.startsWith("https://log-sdk") || url.startsWith("https://hm.baidu.com") || url.endsWith(".css")) {
                    Logger.log("过滤的的请求url====>" + url);
                    return new WebResourceResponse("text/html", "utf-8", targetStream);
                }
                // The first request whose URL contains ".mp4" is taken as the real video URL. Its
                // size is fetched with HttpUtil on the WebView's request thread before the request
                // goes on. If that fails, the size is simply not set.
                if (url.contains(".mp4") && !isCheckUrl) {
                    isCheckUrl = true;
                    mediaFile.setRealVideoUrl(url);
                    try {
                        long fileSize = HttpUtil.getFileSize(url);
                        mediaFile.setFileSize(fileSize);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                return super.shouldInterceptRequest(webView, url);
            }

            // Returning false lets the WebView follow redirects and links itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                super.shouldOverrideUrlLoading(webView, url);
                return false;
            }

        });
        wvTask.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        inputUrl = findViewById(R.id.input_url);
        urlTips = findViewById(R.id.url_tips);
        // Tapping the tip fills the input with a sample link.
        urlTips.setOnClickListener((view) -> {
            inputUrl.setText("https://v.kuaishou.com/dPvWPn");
        });

        urlHelp = findViewById(R.id.url_help);
        urlHelp.setOnClickListener(new UrlHelpClickListener(MainActivity.this));
        scrollView = findViewById(R.id.scrollView);
        contentLayout = findViewById(R.id.content_layout);
        avatar = findViewById(R.id.avatar);
        nickname = findViewById(R.id.nickname);
        userId = findViewById(R.id.uid);
        videoUploadTime = findViewById(R.id.upload_time);
        videoSize = findViewById(R.id.file_size);
        videoDesc = findViewById(R.id.description);
        videoImage = findViewById(R.id.video_image);
        loadingProgressBar = findViewById(R.id.loading_progress_bar);
        downloadTips = findViewById(R.id.doc_tips);
        Button closeBtn = findViewById(R.id.closeBtn);
        downloadBtn = findViewById(R.id.downloadBtn);
        downloadingProgressBar = findViewById(R.id.downloading_progress_bar);
        inputUrl.setOnEditorActionListener(this::onSearchKeyPressed);

        ImageView clearInput = findViewById(R.id.input_clear);
        // Clearing the input also re-enables the parse button, stops any WebView load and hides
        // the loading spinner, ending a fallback lookup that is still visible.
        clearInput.setOnClickListener(view -> {
            inputUrl.setText("");
            clearInput.setVisibility(View.GONE);
            parserBtn.setEnabled(true);
            wvTask.stopLoading();
            if (loadingProgressBar.getVisibility() == View.VISIBLE)
                loadingProgressBar.setVisibility(View.GONE);

        });

        inputUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon shows only while the trimmed input is not empty.
                clearInput.setVisibility(inputUrl.getText().toString().trim().equals("") ? View.GONE : View.VISIBLE);
            }
        });

        parserBtn = findViewById(R.id.parser_button);
        parserBtn.setOnClickListener(v -> parse());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.LEFT_OF, parserBtn.getId());
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The clear icon is placed to the left of the parse button, centred vertically, with a
        // right margin equal to the button's width.
        layoutParams.rightMargin = parserBtn.getWidth();
        clearInput.setLayoutParams(layoutParams);

        // Closing the result card hides it, blanks its text and puts the download button back to
        // its download label.
        closeBtn.setOnClickListener(view -> {
            contentLayout.setVisibility(View.GONE);
            nickname.setText("");
            videoUploadTime.setText("");
            videoDesc.setText("");
            downloadBtn.setText(getString(R.string.download_btn));
        });

        // The button's current label decides the action, so the labels set elsewhere (download,
        // cancel, open file) must stay in step with the matching string resources.
        downloadBtn.setOnClickListener(view -> {

            String btnMessage = downloadBtn.getText().toString();
            // Downloads start only if SystemUtil.checkPermission returns true; otherwise a refusal
            // toast is shown.
            if (btnMessage.equals(getString(R.string.download_btn))) {
                if (SystemUtil.checkPermission(MainActivity.this, REQUEST_EXTERNAL_STORAGE_OPEN_FILE)) {
                    downloadFile(downloadBtn, downloadingProgressBar, downloadTips);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.refuse), Toast.LENGTH_LONG).show();
                }

            } else if (btnMessage.equals(getString(R.string.download_cancel_btn))) {
                // Cancels by setting the flag on the thread of the current media type. The UI is
                // reset at once without waiting for the thread.
                if (mediaFile.isVideo()) {
                    downloadThread.setCancel(true);
                } else {
                    downloadPhotoThread.setCancel(true);
                }
                downloadTips.setText(getString(R.string.download_canceled));
                downloadingProgressBar.setVisibility(View.GONE);
                downloadBtn.setText(getString(R.string.download_btn));
            } else if (btnMessage.equals(getString(R.string.open_file))) {
                Intent intent;
                if (mediaFile.isVideo()) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    String path = mediaFile.getFilePath();
                    File downloadVideoFile = new File(path);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", downloadVideoFile);
                    } else {
                        uri = Uri.fromFile(downloadVideoFile);
                    }
                    intent.setDataAndType(uri, "video/*");
                } else {
                    intent = new Intent(this, PhotoActivity.class);
                    intent.putExtra("mediaData", downloadPhotoThread.getMediaFile().getMediaData());
                }
                startActivity(intent);
            }

        });

        // Opens the list of downloaded videos, but only if SystemUtil.checkPermission returns
        // true.
        Button openFileBtn = findViewById(R.id.open_file_btn);
        openFileBtn.setOnClickListener(view -> {
            if (SystemUtil.checkPermission(MainActivity.this, REQUEST_EXTERNAL_STORAGE_OPEN_FILE)) {
                openFile();
            }

        });
    }

    private void openFile() {
        Intent openFileIntent = new Intent(MainActivity.this, DownloadedVideoActivity.class);
        startActivity(openFileIntent);
    }

    /**
     * Accepts only links of the four forms from extractUrl and starts the network lookup. On any
     * other input it hides the result card and shows the input hint.
     */
    private void parse() {
        String url = extractUrl(inputUrl.getText().toString().trim());
        // These prefixes must match the patterns in extractUrl. A link that extractUrl returns but
        // no prefix accepts is rejected here.
        if (url.startsWith("https://v.kuaishou.com/") || url.startsWith("https://v.kuaishouapp.com/") ||
                url.startsWith("https://www.kuaishou.com/f/") ||  url.startsWith("https://www.kuaishou.com/short-video/")) {
            isRequestRunning = true;
            // A new lookup starts from a new Media, so a download still running keeps its own.
            mediaFile = new Media();
            mediaFile.setShortUrl(url);
            urlHelp.setText("");
            urlHelp.setVisibility(View.GONE);
            urlTips.setText("");
            urlTips.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            downloadTips.setText("");
            downloadBtn.setText(getString(R.string.download_btn));
            isCheckUrl = false;
            parserBtn.setEnabled(false);
            // The parse button stays disabled until showMediaInfo or setError(-2) enables it
            // again. The clear button also enables it.
            new WebsiteThread(MainActivity.this, this, mediaFile).start();

        } else {
            contentLayout.setVisibility(View.GONE);
            urlHelp.setVisibility(View.GONE);
            urlTips.setVisibility(View.VISIBLE);
            urlTips.setText(getString(R.string.text_search_input_tips));
        }

        // Shows and then hides the soft keyboard, so it is closed after every attempt, valid or
        // not.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.showSoftInput(inputUrl, InputMethodManager.SHOW_FORCED);
            imm.hideSoftInputFromWindow(inputUrl.getWindowToken(), 0); //强制隐藏键盘
        }
    }

    /**
     * Fallback lookup through the WebView, run when setError(-1) is called. Unlike parse it keeps
     * the current mediaFile, so fields already filled stay. The result then arrives through
     * onPageFinished and the JavaScript bridge.
     */
    private void parseWebView(WebView webView) {
        String url = extractUrl(inputUrl.getText().toString().trim());
        if (url.startsWith("https://v.kuaishou.com/") || url.startsWith("https://v.kuaishouapp.com/") ||
                url.startsWith("https://www.kuaishou.com/f/") ||  url.startsWith("https://www.kuaishou.com/short-video/")) {
            isRequestRunning = true;
            // The link is read again from the input box, so editing the input before the fallback
            // runs changes which page is loaded.
            mediaFile.setShortUrl(url);
            urlTips.setText("");
            urlTips.setVisibility(View.GONE);
            urlHelp.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            downloadBtn.setText(getString(R.string.download_btn));
            downloadTips.setText("");
            isCheckUrl = false;
            parserBtn.setEnabled(false);
            // Loading this URL starts the chain of WebView callbacks: shouldInterceptRequest
            // records the video URL, and onPageFinished sends the HTML back.
            webView.loadUrl(url);
            scrollView.scrollTo(scrollView.getScrollX(), loadingProgressBar.getScrollY());

        } else {
            urlHelp.setVisibility(View.GONE);
            urlTips.setVisibility(View.VISIBLE);
            urlTips.setText(getString(R.string.text_search_input_tips));
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.showSoftInput(inputUrl, InputMethodManager.SHOW_FORCED);
            imm.hideSoftInputFromWindow(inputUrl.getWindowToken(), 0); //强制隐藏键盘
        }
    }


    /**
     * Clearing the flag after finish stops showMediaInfo from starting image loads for a closing
     * activity.
     */
    @Override
    public void finish() {
        super.finish();
        isRequestRunning = false;
    }

    /**
     * Returns the text of the first clipboard item, or "" when the clipboard is empty or holds no
     * text.
     */
    public String getClipboardContent() {
        String content = "";
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = cm.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item != null && item.getText() != null) {
                content = item.getText().toString();
            }
        }
        return content;
    }

    /**
     * Exposed, with the two getters below, so other classes can reach the download views.
     */
    public Button getDownloadBtn() {
        return downloadBtn;
    }


    public TextView getDownloadTips() {
        return downloadTips;
    }

    public ProgressBar getDownloadingProgressBar() {
        return downloadingProgressBar;
    }

    /**
     * Bridge object registered as "htmlSourceObj". Its private constructor means only this
     * activity creates it.
     */
    public class JSInterfaceObject {

        private JSInterfaceObject() {
        }

        /**
         * WebView calls JavaScript-interface methods on a background thread, not the main thread,
         * so setVideoInfo posts its UI work with runOnUiThread.
         */
        @JavascriptInterface
        public void getHtmlSource(String source) {
            Media media = getVideoInfo(source);
            setVideoInfo(media);
        }

    }

    /**
     * The clipboard is checked on every resume, so a link copied in another app is picked up on
     * return when the paste setting is on.
     */
    @Override
    public void onResume() {
        getClipboardData();
        super.onResume();
    }


    /**
     * Only codes -1 and -2 have an effect. -1 retries the current input through the WebView, and
     * -2 ends the lookup with a "video not found" tip and re-enables the parse button. Other
     * values are ignored.
     */
    public void setError(int value) {
        if (value == -1 || value == -2) {
            if (value == -1) {
                parseWebView(wvTask);
            } else {
                loadingProgressBar.setVisibility(View.GONE);
                urlTips.setVisibility(View.VISIBLE);
                urlTips.setText(getString(R.string.video_not_found));
                parserBtn.setEnabled(true);
            }
        }
    }

    /**
     * Handles messages from the download threads. what is the stage: started (arg2 is the total
     * size), progress (arg1 is bytes done), finished, failed, canceled or no network.
     */
    public void setResultInfo(Message msg) {

        // Uses DownloadPhotoThread's status codes for both kinds of download.
        switch (msg.what) {
            case DownloadPhotoThread.STATUS_INIT:
                downloadingProgressBar.setMax(msg.arg2);
                downloadTips.setText(getString(R.string.start_downloading));
                break;
            case DownloadPhotoThread.STATUS_DOWNLOADING:
                downloadingProgressBar.setProgress(msg.arg1);
                // Percentage from bytes done over the total. For example, arg1 512 and arg2 2048
                // give 512 * 1.0 / 2048 * 100 = 25.0. The float keeps the division from being done
                // in integers.
                String message = String.format(getString(R.string.downloading), ((msg.arg1 * 1.0f / msg.arg2) * 100));
                downloadTips.setText(message);
                break;
            case DownloadPhotoThread.STATUS_DOWNLOADED:
                // Only videos switch the button to "open file" and reset the progress bar. For
                // image sets only the tip text changes.
                if (mediaFile.isVideo()) {
                    downloadTips.setText(Html.fromHtml(String.format("<font color='#07c160'>%s</font>", getString(R.string.downloaded))));
                    downloadBtn.setText(getString(R.string.open_file));
                    downloadingProgressBar.setVisibility(View.GONE);
                    downloadingProgressBar.setProgress(0);
                } else {
                    downloadTips.setText(Html.fromHtml(String.format("<font color='#07c160'>%s</font>", getString(R.string.downloaded))));
                }

                break;
            case DownloadPhotoThread.STATUS_DOWNLOAD_ERROR:
                downloadTips.setText(getString(R.string.download_failed));
                downloadingProgressBar.setVisibility(View.GONE);
                downloadBtn.setText(getString(R.string.download_btn));
                break;
            // Sets the cancel flag again on the current thread, so a cancel reported here also
            // stops the thread.
            case DownloadPhotoThread.STATUS_DOWNLOAD_CANCEL:
                downloadTips.setText(getString(R.string.download_canceled));
                downloadingProgressBar.setVisibility(View.GONE);
                if (mediaFile.isVideo()) {
                    downloadThread.setCancel(true);
                } else {
                    downloadPhotoThread.setCancel(true);
                }
                break;
            // A network failure puts the UI back to its ready state and explains with a toast.
            case DownloadPhotoThread.NETWORK_ERROR_STATUS:
                downloadTips.setText("");
                downloadBtn.setText(getString(R.string.download_btn));
                downloadingProgressBar.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, getString(R.string.network_is_invalid), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Called from the bridge thread. The field is replaced before the UI task is posted, so
     * showMediaInfo's isVideo check sees the same object it shows.
     */
    public void setVideoInfo(Media mediaFile) {
       this.mediaFile = mediaFile;
        runOnUiThread(() -> showMediaInfo(mediaFile));
        // 上传日志
        String title;
        // The log title is the caption for videos, or the caption with a leading "-" for image
        // sets.
        if(mediaFile.isVideo()){
            title = String.valueOf(mediaFile.getFileName());
        }else{
            title = "-" + mediaFile.getFileName();
        }
        // Sends the short link and title to LogThread on its own thread, apart from the UI update.
        new LogThread(this, mediaFile.getShortUrl(), title).start();
    }

    /**
     * Null user name, user ID or caption show as blank, and an upload time of 0 shows as an empty
     * time.
     */
    public void showMediaInfo(Media media) {
        parserBtn.setEnabled(true);
        contentLayout.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.GONE);
        nickname.setText(String.format(getString(R.string.kuaishou_nickname), media.getUserName() == null ? "" : media.getUserName()));
        userId.setText(String.format(getString(R.string.kuaishou_id), media.getUserId() == null ? "" : media.getUserId()));
        String strUploadTime = media.getUploadTime() == 0 ? "" : SystemUtil.formatTime(media.getUploadTime());
        videoUploadTime.setText(String.format(getString(R.string.kuaishou_upload_time), strUploadTime));
        videoDesc.setText(String.format(getString(R.string.kuaishou_video_desc), media.getFileName() == null ? "" : media.getFileName()));
        // Videos show their byte size formatted by Formatter, for example 1048576 shows as about
        // "1.0 MB". Image sets pass getFileSize to the photo-total string instead.
        if(mediaFile.isVideo()){
            videoSize.setText(String.format(getString(R.string.kuaishou_video_size), Formatter.formatFileSize(this, media.getFileSize())));
        }else{
            videoSize.setText(String.format(getString(R.string.kuaishou_photo_total), media.getFileSize()));
        }
        // Images are loaded only while a lookup is active, so nothing starts loading after finish
        // has cleared the flag.
        if (isRequestRunning){
            Glide.with(MainActivity.this).load(media.getCoverImageUrl()).priority(Priority.HIGH).into(videoImage);
            Glide.with(MainActivity.this).load(media.getUserAvatarUrl()).transform(new AvatarTransformation(MainActivity.this)).into(avatar);
        }
    }

    /**
     * Hides the upgrade notice shown in onCreate and sets the flag so the upgrade is not run again
     * on later launches.
     */
    public void upgradeDatabaseFinished() {
        loadingProgressBar.setVisibility(View.GONE);
        urlTips.setVisibility(View.GONE);
        urlTips.setText("");
        Toast.makeText(MainActivity.this, getString(R.string.upgrade_database_success), Toast.LENGTH_LONG).show();
        AppSetting.setUpgradeDatabase(this, true);
    }

}
