package com.mobile.ks.downloader.util;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Looks up a share link on the site. The link is followed through its redirects; the final URL
 * and its last path segment (the media id) are kept for getRealDownloadUrl and getMediaId.
 */
public class OkHttpsUtil {
    private static final String GRAPHQL_URL = "https://www.kuaishou.com/graphql";
    private static final String DETAIL_QUERY = "query visionVideoDetail($photoId: String, $page: String) {"
            + " visionVideoDetail(photoId: $photoId, page: $page) {"
            + " status author { id name headerUrl } photo { caption coverUrl photoUrl timestamp } } }";
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Hold only the most recent lookup's values, written by getWebContent.
     */
    private static String mediaId = "";
    private static String realDownloadUrl = "";

    public static String getMediaId() {
        return mediaId;
    }

    public static String getRealDownloadUrl() {
        return realDownloadUrl;
    }

    /**
     * Returns the page's __APOLLO_STATE__ JSON when it holds this media as a photo set (with
     * "clients"), otherwise the GraphQL video detail reply (with "data"); "" when a request fails.
     */
    public static String getWebContent(String url) {
        try {
            String html;
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // The response's request is the last one after redirects, so this is the resolved
                // page URL, not the share link.
                HttpUrl finalUrl = response.request().url();
                List<String> segments = finalUrl.pathSegments();
                realDownloadUrl = finalUrl.toString();
                // The media id is the resolved URL's last path segment, e.g. a path
                // /short-video/abc gives abc.
                mediaId = segments.get(segments.size() - 1);
                // Read inside the try so the response is closed once the body has been read whole.
                html = response.body().string();
            }
            for (Element script : Jsoup.parse(html).getElementsByTag("script")) {
                String data = script.data();
                if (data.startsWith("window.__APOLLO_STATE__=")) {
                    // Parses from the first brace, skipping the assignment prefix; nextValue reads
                    // one object and ignores what follows.
                    JSONObject state = (JSONObject) new JSONTokener(data.substring(data.indexOf("{"))).nextValue();
                    // getJSONObject throws if clients or graphqlServerClient is absent, ending the
                    // lookup with "" instead of falling back to GraphQL.
                    JSONObject feed = state.getJSONObject("clients").getJSONObject("graphqlServerClient").optJSONObject("VideoFeed:" + mediaId);
                    // Only a feed with imgUrls counts as a photo set; videos fall through to the
                    // GraphQL query.
                    if (feed != null && feed.has("imgUrls")) {
                        return state.toString();
                    }
                }
            }
            // photoId comes from the resolved URL, so the page request above must finish first.
            JSONObject variables = new JSONObject().put("photoId", mediaId).put("page", "detail");
            JSONObject query = new JSONObject().put("operationName", "visionVideoDetail")
                    .put("variables", variables).put("query", DETAIL_QUERY);
            RequestBody body = RequestBody.create(query.toString(), MediaType.get("application/json; charset=utf-8"));
            try (Response response = client.newCall(new Request.Builder().url(GRAPHQL_URL).post(body).build()).execute()) {
                return response.body().string();
            }
        } catch (IOException | JSONException e) {
            // Network and parse failures both return "", so callers cannot tell them apart.
            e.printStackTrace();
            return "";
        }
    }
}
