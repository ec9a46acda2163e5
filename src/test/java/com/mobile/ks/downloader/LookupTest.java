/*
 * Drives the link lookup in MainActivity from end to end: each test seeds an item through the
 * AppTest helpers, types text into the input, presses parse, then waits for the result views or
 * tips before asserting their text. Tests that need a registered install first wait for the
 * install flag through launchRegistered. A lookup also adds records to StandIns.api(), and the
 * tests read these back to check the logged title and link. The last two tests call OkHttpsUtil
 * directly and read its static getters after getWebContent returns.
 */
package com.mobile.ks.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.Formatter;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.util.OkHttpsUtil;
import com.mobile.ks.downloader.util.SystemUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LookupTest extends AppTest {

    /**
     * Returns only after AppSetting.getInstall is true, so a lookup runs against a registered
     * install rather than racing the first-launch registration.
     */
    static MainActivity launchRegistered() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> AppSetting.getInstall(activity));
        return activity;
    }

    /**
     * Sets the input and then clicks parse; the click starts the lookup, and results arrive later,
     * so callers wait on the views.
     */
    static void lookUp(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.input_url)).setText(text);
        activity.findViewById(R.id.parser_button).performClick();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Maps each logged record to its title field, in record order.
     */
    private static List<String> loggedTitles() {
        return StandIns.api().records().stream().map(r -> r.get("title")).collect(Collectors.toList());
    }

    @Test
    public void videoLinkShowsDetailsAndLogsTheLookup() throws Exception {
        String link = addVideoItem("vid1", "");
        MainActivity activity = launchRegistered();
        // The link sits between other words, so this also checks that the link is taken out of the
        // surrounding share text.
        lookUp(activity, "Look at this! " + link + " copy and open the app");
        waitUntil(() -> activity.findViewById(R.id.content_layout).isShown());

        assertEquals("Nickname: Author vid1", text(activity, R.id.nickname));
        assertEquals("ID: author_vid1", text(activity, R.id.uid));
        assertEquals("Uploaded: " + SystemUtil.formatTime(UPLOAD_TIME), text(activity, R.id.upload_time));
        assertEquals("Description: Caption of vid1 \u4f60\u597d #tag", text(activity, R.id.description));
        // The expected size comes from the byte length of the seeded file, formatted the way the
        // activity formats it, so the check does not depend on locale units.
        long size = new File(folder.getRoot(), "items/vid1/video.mp4").length();
        assertEquals("Size: " + Formatter.formatFileSize(activity, size), text(activity, R.id.file_size));
        ImageView cover = activity.findViewById(R.id.video_image);
        ImageView avatar = activity.findViewById(R.id.avatar);
        // Cover and avatar load later; waiting for both drawables keeps the test from ending in
        // the middle of a load.
        waitUntil(() -> cover.getDrawable() != null && avatar.getDrawable() != null);
        // The description contains non-ASCII characters, and the logged title must keep them
        // unchanged.
        waitUntil(() -> loggedTitles().contains("Caption of vid1 \u4f60\u597d #tag"));
        assertTrue(StandIns.api().records().stream()
                .anyMatch(entry -> entry.get("url").equals(link) && entry.get("title").startsWith("Caption of vid1")));
    }

    @Test
    public void photoSetLinkShowsThePhotoCount() throws Exception {
        String link = addPhotoItem("set1", 3);
        MainActivity activity = launchRegistered();
        lookUp(activity, link);
        waitUntil(() -> activity.findViewById(R.id.content_layout).isShown());

        // For a photo set the size view shows the photo count, 3 here, in place of a byte size.
        assertEquals("Photos: 3", text(activity, R.id.file_size));
        assertEquals("Nickname: Author set1", text(activity, R.id.nickname));
        assertEquals("Uploaded: " + SystemUtil.formatTime(UPLOAD_TIME), text(activity, R.id.upload_time));
        ImageView cover = activity.findViewById(R.id.video_image);
        waitUntil(() -> cover.getDrawable() != null);
        // Unlike the video title, the logged title of a photo set begins with a hyphen.
        waitUntil(() -> loggedTitles().contains("-Caption of set1 \u4f60\u597d #tag"));
    }

    @Test
    public void textWithoutALinkShowsTheInputTips() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // This link is not taken as a supported link; the tips are asserted right after the click,
        // with no wait and no registration first.
        lookUp(activity, "https://example.com/video/1");
        assertTrue(activity.findViewById(R.id.url_tips).isShown());
        assertEquals(activity.getString(R.string.text_search_input_tips), text(activity, R.id.url_tips));
    }

    @Test
    public void limitedItemShowsVideoNotFound() throws Exception {
        // The seeded item carries status=21, which the lookup reports as Video not found.
        String link = addVideoItem("lim1", "status=21\n");
        MainActivity activity = launchRegistered();
        lookUp(activity, link);
        waitUntil(() -> activity.findViewById(R.id.url_tips).isShown());
        assertEquals("Video not found", text(activity, R.id.url_tips));
        // After the failure the parse button is enabled again and the progress bar is gone, so the
        // user can retry.
        assertTrue(activity.findViewById(R.id.parser_button).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progress_bar).getVisibility());
    }

    @Test
    public void refusedLookupFallsBackToTheWebView() throws Exception {
        // With refused=true the direct lookup is refused, and the activity loads the link in its
        // WebView instead.
        String link = addVideoItem("ref1", "refused=true\n");
        MainActivity activity = launchRegistered();
        lookUp(activity, link);
        WebView webView = activity.findViewById(R.id.webview);
        waitUntil(() -> link.equals(shadowOf(webView).getLastLoadedUrl()));

        // What the WebView would do: load the page, request its video, hand the page source over.
        String page = new OkHttpClient().newCall(new Request.Builder().url(link).build()).execute().body().string();
        // The prefix <video src=" is 12 characters long, so its index plus 12 is the first
        // character of the URL; the URL ends at the quote before the closing tag.
        String videoUrl = page.substring(page.indexOf("<video src=\"") + 12, page.indexOf("\"></video>"));
        // Hands the video request to the activity's WebViewClient, as loading the page would.
        shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, videoUrl);
        // The page source reaches the activity through the JavaScript interface registered as
        // htmlSourceObj; reflection is used because the bridge is not referenced by type here.
        Object bridge = shadowOf(webView).getJavascriptInterface("htmlSourceObj");
        Method getHtmlSource = bridge.getClass().getMethod("getHtmlSource", String.class);
        getHtmlSource.invoke(bridge, page);
        waitUntil(() -> activity.findViewById(R.id.content_layout).isShown());

        assertEquals("Nickname: Author ref1", text(activity, R.id.nickname));
        assertEquals("Description: Caption of ref1 \u4f60\u597d #tag", text(activity, R.id.description));
        long size = new File(folder.getRoot(), "items/ref1/video.mp4").length();
        assertEquals("Size: " + Formatter.formatFileSize(activity, size), text(activity, R.id.file_size));
    }

    @Test
    public void shortLinkRedirectsGiveTheMediaIdAndFinalUrl() throws Exception {
        addVideoItem("red1", "");
        // Fetching the short link follows its redirects; the static getters then report the media
        // id photo_red1 and the final page address built from that id.
        OkHttpsUtil.getWebContent("https://v.kuaishouapp.com/s/red1");
        assertEquals("photo_red1", OkHttpsUtil.getMediaId());
        assertEquals("https://www.kuaishou.com/short-video/photo_red1", OkHttpsUtil.getRealDownloadUrl());
    }

    @Test
    public void photoSetPageGivesThePageStateAndVideoGivesTheDetailReply() throws Exception {
        addVideoItem("kind1", "");
        addPhotoItem("kind2", 2);
        // For a video the content is the detail reply, with the caption under
        // data.visionVideoDetail.photo.
        JSONObject video = new JSONObject(OkHttpsUtil.getWebContent("https://www.kuaishou.com/f/kind1"));
        assertEquals("Caption of kind1 \u4f60\u597d #tag",
                video.getJSONObject("data").getJSONObject("visionVideoDetail").getJSONObject("photo").getString("caption"));
        // For a photo set the content is the page state instead, where the image list sits under a
        // key made of VideoFeed: and the media id; two images were seeded, so there are two
        // entries.
        JSONObject photoSet = new JSONObject(OkHttpsUtil.getWebContent("https://www.kuaishou.com/f/kind2"));
        assertEquals(2, photoSet.getJSONObject("clients").getJSONObject("graphqlServerClient")
                .getJSONObject("VideoFeed:photo_kind2").getJSONObject("imgUrls").getJSONArray("json").length());
    }
}
