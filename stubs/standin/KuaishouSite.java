// Stand-in for the Kuaishou site (short links, pages, GraphQL, media), serving items from a folder.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Kuaishou site (v.kuaishou.com, v.kuaishouapp.com, www.kuaishou.com). It serves
 * the items in a folder: one sub-folder per item with an item.properties (code, photoId, caption,
 * timestamp, authorId, authorName, avatar, cover, status, video or images, refused) beside its
 * media files. Short links redirect to the item's page, the page carries window.pageData (and
 * __APOLLO_STATE__ for a photo set), the GraphQL endpoint answers visionVideoDetail, and the media
 * go over plain http from mediaBase.
 */
public class KuaishouSite {
    private volatile Path items;
    private final String mediaBase;

    KuaishouSite(Path items, String mediaBase) {
        this.items = items;
        this.mediaBase = mediaBase;
    }

    void setItems(Path items) {
        this.items = items;
    }

    void handle(HttpExchange exchange, String host) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (host.equals("www.kuaishou.com") && path.equals("/graphql") && exchange.getRequestMethod().equals("POST")) {
                graphql(exchange);
                return;
            }
            if (host.equals("www.kuaishou.com") && path.startsWith("/short-video/")) {
                Item item = find("photoId", path.substring("/short-video/".length()));
                if (item != null) {
                    StandIns.send(exchange, 200, "text/html; charset=utf-8", page(item).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            String prefix = host.equals("v.kuaishou.com") ? "/" : host.equals("v.kuaishouapp.com") ? "/s/" : "/f/";
            Item item = path.startsWith(prefix) ? find("code", path.substring(prefix.length())) : null;
            if (item != null) {
                exchange.getResponseHeaders().set("Location", "https://www.kuaishou.com/short-video/" + item.get("photoId"));
                StandIns.send(exchange, 302, null, new byte[0]);
                return;
            }
            StandIns.send(exchange, 404, null, new byte[0]);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** /media/<item folder>/<file>, and a photo set's poster /upic/yyyy/MM/dd/HH/<item folder>.jpg. */
    void serveMedia(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Path file = null;
        if (parts.length == 4 && parts[1].equals("media")) {
            file = items.resolve(parts[2]).resolve(parts[3]);
        } else if (parts.length == 7 && parts[1].equals("upic")) {
            Item item = new Item(items.resolve(parts[6].replace(".jpg", "")));
            file = item.dir.resolve(item.images().get(0));
        }
        if (file == null || !Files.isRegularFile(file)) {
            StandIns.send(exchange, 404, null, new byte[0]);
            return;
        }
        StandIns.send(exchange, 200, file.toString().endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(file));
    }

    private void graphql(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Item item = find("photoId", request.getJSONObject("variables").optString("photoId"));
        JSONObject reply = new JSONObject();
        if (item == null || item.refused()) {
            reply.put("data", JSONObject.NULL);
            reply.put("errors", new JSONArray().put(new JSONObject().put("message", "request refused")));
        } else {
            JSONObject author = new JSONObject().put("id", item.get("authorId")).put("name", item.get("authorName"))
                    .put("headerUrl", item.url(item.get("avatar")));
            JSONObject photo = new JSONObject().put("caption", item.get("caption")).put("coverUrl", item.url(item.get("cover")))
                    .put("photoUrl", item.url(item.get("video"))).put("timestamp", item.timestamp());
            JSONObject detail = new JSONObject().put("status", Integer.parseInt(item.get("status", "1")))
                    .put("author", author).put("photo", photo);
            reply.put("data", new JSONObject().put("visionVideoDetail", detail));
        }
        StandIns.send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String page(Item item) throws JSONException {
        boolean photoSet = !item.images().isEmpty();
        String cover = photoSet ? item.url(item.images().get(0)) : item.url(item.get("cover"));
        JSONObject pageData = new JSONObject()
                .put("video", new JSONObject().put("shareCover", cover).put("caption", item.get("caption")))
                .put("user", new JSONObject().put("avatar", item.url(item.get("avatar")))
                        .put("eId", item.get("authorId")).put("name", item.get("authorName")))
                .put("rawPhoto", new JSONObject().put("timestamp", item.timestamp()));
        StringBuilder html = new StringBuilder("<html><head><title>").append(item.get("caption")).append("</title>");
        html.append("<script>window.pageData=").append(pageData).append("</script>");
        if (photoSet) {
            String userKey = "VisionUser:" + item.get("authorId");
            JSONArray images = new JSONArray();
            for (String image : item.images()) {
                images.put(item.url(image));
            }
            String hour = new SimpleDateFormat("yyyy/MM/dd/HH", Locale.getDefault()).format(new Date(item.timestamp()));
            JSONObject feed = new JSONObject().put("caption", item.get("caption"))
                    .put("poster", mediaBase + "/upic/" + hour + "/" + item.dir.getFileName() + ".jpg")
                    .put("imgUrls", new JSONObject().put("type", "json").put("json", images))
                    .put("user", new JSONObject().put("type", "id").put("id", userKey));
            JSONObject user = new JSONObject().put("id", item.get("authorId")).put("name", item.get("authorName"))
                    .put("avatar", item.url(item.get("avatar")));
            JSONObject client = new JSONObject().put("VideoFeed:" + item.get("photoId"), feed).put(userKey, user);
            JSONObject state = new JSONObject().put("clients", new JSONObject().put("graphqlServerClient", client));
            html.append("<script>window.__APOLLO_STATE__=").append(state).append(";</script>");
        }
        html.append("</head><body>");
        if (!photoSet) {
            html.append("<video src=\"").append(item.url(item.get("video"))).append("\"></video>");
        }
        return html.append("</body></html>").toString();
    }

    private Item find(String key, String value) throws IOException {
        try (Stream<Path> dirs = Files.list(items)) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                if (Files.isRegularFile(dir.resolve("item.properties"))) {
                    Item item = new Item(dir);
                    if (value.equals(item.get(key))) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    private final class Item {
        final Path dir;
        final Properties properties = new Properties();

        Item(Path dir) throws IOException {
            this.dir = dir;
            try (Reader in = Files.newBufferedReader(dir.resolve("item.properties"), StandardCharsets.UTF_8)) {
                properties.load(in);
            }
        }

        String get(String key) {
            return properties.getProperty(key, "");
        }

        String get(String key, String fallback) {
            return properties.getProperty(key, fallback);
        }

        long timestamp() {
            return Long.parseLong(get("timestamp", "0"));
        }

        boolean refused() {
            return Boolean.parseBoolean(get("refused"));
        }

        List<String> images() {
            String images = get("images");
            return images.isEmpty() ? new ArrayList<>() : Arrays.asList(images.split(","));
        }

        String url(String file) {
            return mediaBase + "/media/" + dir.getFileName() + "/" + file;
        }
    }
}
