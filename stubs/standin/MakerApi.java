// Stand-in for the maker's API (media-api.example): install registration and signed log entries.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's API (host media-api.example, paths from AppURL). "install" issues a uid,
 * access key and access token and remembers them; "check" takes a log entry when its token and
 * sign (MD5 of the sorted parameters and values followed by the access key, upper case) match that
 * install, and keeps it for records().
 */
public class MakerApi {
    private static final String PATH = "/apps/ks/api/";
    private final Map<String, String[]> installs = new ConcurrentHashMap<>();
    private final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    /** The log entries accepted so far, each with the parameters it was sent. */
    public List<Map<String, String>> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        try {
            if (path.equals(PATH + "install")) {
                reply = install(params);
            } else if (path.equals(PATH + "check")) {
                reply = check(params);
            } else {
                StandIns.send(exchange, 404, null, new byte[0]);
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StandIns.send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject install(Map<String, String> params) throws JSONException {
        if (params.getOrDefault("data", "").isEmpty()) {
            return new JSONObject().put("result", -1).put("msg", "no data");
        }
        String uid = String.valueOf(100000 + installs.size() + 1);
        String accessKey = randomHex();
        String accessToken = randomHex();
        installs.put(uid, new String[]{accessKey, accessToken});
        return new JSONObject().put("result", 0).put("uid", uid).put("points", "0")
                .put("access_key", accessKey).put("access_token", accessToken);
    }

    private JSONObject check(Map<String, String> params) throws JSONException {
        String[] install = installs.get(params.getOrDefault("uid", ""));
        if (install == null || !install[1].equals(params.get("access_token"))) {
            return new JSONObject().put("result", -1).put("msg", "bad token");
        }
        Map<String, String> signed = new TreeMap<>(params);
        String sign = signed.remove("sign");
        StringBuilder builder = new StringBuilder();
        signed.forEach((key, value) -> builder.append(key).append(value));
        builder.append(install[0]);
        if (!md5(builder.toString()).equalsIgnoreCase(String.valueOf(sign))) {
            return new JSONObject().put("result", -1).put("msg", "bad sign");
        }
        records.add(params);
        System.out.println("[maker api] log entry: uid=" + params.get("uid") + " url=" + params.get("url")
                + " title=" + params.get("title"));
        return new JSONObject().put("result", 0);
    }

    /** The form body's parameters, or the query string's when the body is empty. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (form.isEmpty()) {
            form = String.valueOf(exchange.getRequestURI().getRawQuery());
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
