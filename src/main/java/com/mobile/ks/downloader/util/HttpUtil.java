/*
 * Holds static helpers for the app's HTTP traffic, request signing and device details, and a
 * three-stage scraper that resolves a short-video link into a JSON description. doGet and doPost
 * encode a parameter map, send it and return the response body or a numeric error string.
 * getAuthParameters, createSign and getJsonParameters build a signed parameter set that tiktok
 * passes to doPost when a video's length is unknown. tiktok installs a process-wide CookieManager
 * before its first request, so cookies from the scraped page travel with its later POST.
 */
package com.mobile.ks.downloader.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.mobile.ks.downloader.R;
import com.mobile.ks.downloader.config.AppSetting;
import com.mobile.ks.downloader.config.AppURL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    /**
     * Returns the response body with its lines joined and the line breaks dropped, or an empty
     * string on any non-200 status, or "-1", "-2" or "-3" for a timeout, a protocol error or any
     * other I/O error.
     */
    public static String doGet(String url, HashMap<String,String> params) {
        // 根据所传进来的参数，构造get请求
        StringBuilder builder = new StringBuilder();
        if(null!=params){
            // HashMap iteration order is unspecified, so the order of pairs in the query can
            // differ between calls.
            for (String key:params.keySet()) {
                Logger.log("key="+key+" value="+params.get(key));
                String value = params.get(key);
                try {
                    // The receiver chain runs before the argument, so if encoding throws (for
                    // example on a null value) "key=" is already in the builder and the pair is
                    // sent with an empty value.
                    builder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                } catch (Exception e) {
                }
                builder.append("&");
            }
            // Cuts the last character, which is the trailing "&"; for {a: "1 2"} the builder holds
            // "a=1+2&" and the URL becomes url + "?a=1+2".
            url +="?"+builder.toString().substring(0, builder.toString().length() - 1);
        }
        Logger.log("get_url="+url);
        Logger.log("get_param="+builder);
        StringBuilder result = new StringBuilder();
        HttpURLConnection con = null;
        BufferedReader buffer = null;
        try {
            URL resultUrl = new URL(url);
            // 建立链接
            con =(HttpURLConnection) resultUrl.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setConnectTimeout(1000*60);
            con.setReadTimeout(1000*60);
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.connect();
            // The encoded pairs are written as a request body as well as in the query; this must
            // happen before getResponseCode, which completes the request.
            OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            out.write(builder.toString());
            out.flush();
            out.close();
            int code = con.getResponseCode();
            // 正常则ResponseCode为200
            if (code == HttpURLConnection.HTTP_OK) {
                // The reader uses the platform default charset, although the body is written as
                // UTF-8.
                buffer = new BufferedReader(new InputStreamReader(con.getInputStream()));
                // 使用StringBuilder对结果进行拼接
                String inputLine;
                while ((inputLine = buffer.readLine()) != null) {
                    result.append(inputLine);
                }
                Logger.log("get_result="+result);
                buffer.close();
            }
            return result.toString();
        } catch (SocketTimeoutException e){
            e.printStackTrace();
            return "-1";
        } catch (ProtocolException e) {
            e.printStackTrace();
            return "-2";
        } catch (IOException e) {
            e.printStackTrace();
            return "-3";
        } finally {
            // 断开连接
            try {
                // Runs on every path, including the early returns in the catch blocks, so the
                // connection is released even when the read fails.
                if(null!=con){
                    con.disconnect();
                }
                if(buffer!=null){
                    buffer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same flow and return codes as doGet, but uses the POST method; the parameters go both into
     * the query string and into the form-encoded body.
     */
    public static String doPost(String url, HashMap<String,String> params) {
        // 根据所传进来的参数，构造请求参数
        StringBuilder builder = new StringBuilder();
        if(null!=params){
            for (String key:params.keySet()) {
                Logger.log("key="+key+" value="+params.get(key));
                String value = params.get(key);
                try {
                    builder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                } catch (Exception e) {
                }
                builder.append("&");
            }
            url +="?"+builder.toString().substring(0, builder.toString().length() - 1);
        }
        Logger.log("post_url="+url);
        Logger.log("post_param="+builder);
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = null;
        BufferedReader buffer = null;
        try {
            URL resultUrl = new URL(url);
            // 建立链接
            conn =(HttpURLConnection) resultUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(1000*60);
            conn.setReadTimeout(1000*60);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(),"UTF-8");
            out.write(builder.toString());
            out.flush();
            out.close();
            int code = conn.getResponseCode();
            Logger.log("ResponseCode="+code);
            // 正常则ResponseCode为200
            if (code == HttpURLConnection.HTTP_OK) {
                buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // 使用StringBuilder对结果进行拼接
                String inputLine;
                while ((inputLine = buffer.readLine()) != null) {
                    result.append(inputLine);
                }
                Logger.log("post_result="+result);
                buffer.close();
            }
            // A non-200 status gives an empty string, which callers cannot tell apart from an
            // empty body.
            return result.toString();
        } catch (SocketTimeoutException e){
            e.printStackTrace();
            return "-1";
        } catch (ProtocolException e) {
            e.printStackTrace();
            return "-2";
        } catch (IOException e) {
            e.printStackTrace();
            return "-3";
        } finally {
            // 断开连接
            try {
                if(null!=conn){
                    conn.disconnect();
                }
                if(buffer!=null){
                    buffer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // True as soon as any network reports CONNECTED; false when no connectivity service is
        // available or no network is connected.
        boolean result = false;
        // 获得网络连接管理器
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // 获得网络连接信息
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : networkInfos) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }



    /**
     * 获取随机数
     */
    public static int getNum(int min, int max) {
        // Returns a value from min up to max - 1, because nextInt(bound) excludes the bound; when
        // max is not greater than min it returns 0 instead.
        if (max > min) {
            Random random = new Random();
            max -= min;
            // For getNum(100000, 999999), max becomes 899999 and the result lies in
            // 100000..999998, so it always has six digits.
            min += random.nextInt(max);
        } else {
            min = 0;
        }
        return min;
    }

    /**
     * 创建参数
     */
    public static HashMap<String,String> getAuthParameters(Context context) {
        // Builds the base parameter set for signed backend calls: the stored uid and access token,
        // a random six-digit "once" value and the current time in milliseconds.
        HashMap<String,String> map = new HashMap<String, String>();
        String uid = AppSetting.getUID(context);
        String access_token = AppSetting.getAccessToken(context);
        map.put("uid", uid);
        map.put("access_token", access_token);
        map.put("once",getNum(100000, 999999) + "");
        map.put("timestamps",System.currentTimeMillis() + "");
        return map;
    }


    /**
     * Signs a parameter map: keys are sorted, each key is followed directly by its value, the
     * secret key is appended, and the MD5 digest of that string is upper-cased.
     */
    public static String createSign(String key, HashMap<String,String> map){
        StringBuilder builder = new StringBuilder();
        Object[] keys = map.keySet().toArray();
        // The array holds the map's String keys, so the sort uses String natural order; for {b:
        // "2", a: "1"} and key "K" the signed string is "a1b2K".
        Arrays.sort(keys);
        for (Object k : keys) {
            builder.append(k);
            // StringBuilder appends a null value as the text "null", so a missing token is still
            // included in the signature.
            builder.append(map.get(k.toString()));
        }
        builder.append(key);
        String m = MD5.md5(builder.toString());
        // Callers must add "sign" only after this call, as tiktok does; otherwise the signature
        // would cover itself.
        return m.toUpperCase(Locale.getDefault());
    }


    /**
     * 设备相关信息
     */
    public static JSONObject getJsonParameters(Context context) {
        // Collects app and device details into a JSON object, encrypts its text and returns a
        // wrapper holding only the Base64 result under "info".
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A package lookup failure falls back to the version "0.0" so the object is still
            // built.
            versionName = "0.0";
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        int densitydpi = dm.densityDpi;

        JSONObject data = new JSONObject();
        try {
            JSONObject info = new JSONObject();
            info.put("os", "Android");
            info.put("name", context.getString(R.string.app_name));
            info.put("sdk", Build.VERSION.SDK_INT + "");
            info.put("release", Build.VERSION.RELEASE);
            info.put("version", versionName);
            info.put("screen", width+"*"+height);
            info.put("dpi", density+"/"+densitydpi);
            info.put("product", Build.PRODUCT+"-"+Build.MODEL);
            // getChannel is called a second time only for the log line; both calls read the same
            // meta-data.
            info.put("channel", getChannel(context));
            Logger.log("CHANNEL==="+getChannel(context));
            //AES加密
            int AES_WRAP = 32;
            // getBytes uses the platform default charset; the whole info text is encrypted, so no
            // field can be read without the matching key.
            byte[] sbuf = AES.AES_cbc_encrypt(info.toString().getBytes());
            String AES_STR = Base64.encodeToString(sbuf, AES_WRAP);
            data.put("info", AES_STR);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If encryption or JSON building throws, the error is only logged and the object comes
        // back without "info", possibly empty.
        return data;
    }


    /**
     * 获取当前市场(渠道名)
     */
    public static String getChannel(Context ctx) {
        // Returns the "CHANNEL" entry from the application meta-data, or an empty string when it
        // is missing, empty or the lookup throws.
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(),PackageManager.GET_META_DATA);
            // When the app declares no meta-data, metaData is null; the resulting
            // NullPointerException is caught below and gives "".
            String ret = appInfo.metaData.getString("CHANNEL");
            if (!TextUtils.isEmpty(ret)){
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Returns the server's Content-Length for the URL, or -1 when the response does not declare
     * one; connection errors are thrown to the caller.
     */
    public static long getFileSize(String url) throws IOException {
        Logger.log("getFileSize===="+url);
        String host = "v.kuaishou.com";
        URL resultUrl = new URL(url);
        // Only https URLs send their own host in the Host header; other URLs keep the fixed
        // default.
        if(url.startsWith("https")){
            host = resultUrl.getHost();
        }
        HttpURLConnection con =(HttpURLConnection) resultUrl.openConnection();
        con.setDoInput(true);
        con.setDoOutput(false);
        con.setUseCaches(false);
        con.setConnectTimeout(1000*60);
        con.setReadTimeout(1000*60);
        con.setRequestMethod("GET");
        con.setRequestProperty("Content-Type", "video/mp4");
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 8.1.0; zh-cn; BLA-AL00 Build/HUAWEIBLA-AL00) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/57.0.2987.132 MQQBrowser/8.9 Mobile Safari/537.36");
        // Asks for an uncompressed response so the reported length is the size of the file itself.
        con.setRequestProperty("Accept-Encoding", "identity");
        con.setRequestProperty("referer", url);
        con.setRequestProperty("sec-fetch-dest", "video");
        con.setRequestProperty("accept", "*/*");
        con.setRequestProperty("host", host);
        // getContentLength connects and sends the request implicitly, so no explicit connect call
        // is needed; the int result is widened to long.
        long fileSize = con.getContentLength();
        con.disconnect();
        return fileSize;
    }

    /**
     * TikTok 视频信息解析(经由第三方页面)
     */
    public static String tiktok(Context ctx,String key){
        // Resolves a video link in three stages: load the helper page for its form target and
        // hidden values, post the link to that target and scrape the result, then check the
        // video's length. It returns {"result":0,"info":{...}} on success and a fixed "Not Found"
        // JSON on failure.
        String paramUrl = "https://ssstik.io";
        String downUrl = "";
        String tt = "";
        String ts = "";
        StringBuilder result = new StringBuilder();
        HttpURLConnection conn = null;
        BufferedReader buffer = null;
        // Replaces the JVM-wide default cookie handler on every call; HttpURLConnection uses it,
        // so cookies set by the page load are sent with the POST that follows.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);
        try {
            URL resultUrl = new URL(paramUrl);
            // 建立链接
            conn =(HttpURLConnection) resultUrl.openConnection();
            // 是否可读取
            conn.setDoInput(true);
            // 是否可写入
            conn.setDoOutput(false);
            // 是否使用cache
            conn.setUseCaches(false);
            // 设置联接超时时间
            conn.setConnectTimeout(1000*30);
            // 设置连接输入流超时时间
            conn.setReadTimeout(1000*30);
            // 设置请求方法
            conn.setRequestMethod("GET");
            // 设置请求属性
            conn.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36");
            conn.setRequestProperty("Host", "ssstik.io");
            conn.setRequestProperty("Referer","https://ssstik.io");
            conn.setRequestProperty("accept","*/*");
            conn.setRequestProperty("connection","Keep-Alive");
            conn.connect();
            // 根据ResponseCode判断连接是否成功
            Logger.log("conn.getResponseCode() ===>"+conn.getResponseCode());
            // Any status other than 200 on the page load ends the method with the "Not Found"
            // JSON.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = buffer.readLine()) != null) {
                    result.append(inputLine);
                }
                buffer.close();
                conn.disconnect();
                String html = result.toString();
                Element doc = Jsoup.parse(html);
                // When several elements match, the last one wins for the post target and for tt
                // and ts.
                for (Element co : doc.getElementsByClass("hide-after-request")) {
                    String attrUrl = co.attr("data-hx-post");
                    if (attrUrl!=null&&attrUrl.startsWith("/")) {
                        downUrl = "https://ssstik.io"+ attrUrl;
                    }
                    String attTtTs = co.attr("include-vals");
                    if (attTtTs!=null&&attTtTs.startsWith("tt")) {
                        // For include-vals "tt:'abc',ts:123", tt is the text between the first and
                        // last quote, "abc", and ts is everything after the last colon, "123".
                        tt = attTtTs.substring(attTtTs.indexOf("'")+1,attTtTs.lastIndexOf("'"));
                        ts = attTtTs.substring(attTtTs.lastIndexOf(":")+1,attTtTs.length());
                    }
                }
                HashMap<String,String> map = new HashMap<String, String>();
                map.put("id", key);
                map.put("locale", "en");
                map.put("tt", tt);
                map.put("ts", ts);
                StringBuilder builder = new StringBuilder();
                // Joins the pairs with "&" only between entries, checked with hasNext, so no
                // trailing separator needs trimming.
                Iterator<Map.Entry<String,String>> entries = map.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String,String> entry = entries.next();
                    String mapKey = entry.getKey();
                    String mapValue = entry.getValue();
                    try {
                        builder.append(mapKey).append("=").append(URLEncoder.encode(mapValue, "UTF-8"));
                    } catch (Exception e) {
                    }
                    if (entries.hasNext()) {
                        builder.append("&");
                    }
                }
                // If no post target was found, downUrl is just "?" plus the pairs, and new URL
                // then throws MalformedURLException, which the IOException handler turns into "Not
                // Found".
                downUrl +="?"+builder;
                //请求下载链接
                resultUrl = new URL(downUrl);
                // 建立链接
                conn =(HttpURLConnection) resultUrl.openConnection();
                // 是否可读取
                conn.setDoInput(true);
                // 是否可写入
                conn.setDoOutput(false);
                // 是否使用cache
                conn.setUseCaches(false);
                // 设置联接超时时间
                conn.setConnectTimeout(1000*10);
                // 设置连接输入流超时时间
                conn.setReadTimeout(1000*10);
                // 设置请求方法
                conn.setRequestMethod("POST");
                // 设置请求属性
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.181 Safari/537.36");
                conn.setRequestProperty("Host", "ssstik.io");
                conn.setRequestProperty("Referer","https://ssstik.io");
                conn.connect();
                // The same encoded pairs go in the query and in the body; the body must be written
                // before getResponseCode sends the request.
                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
                out.write(builder.toString());
                out.flush();
                out.close();
                StringBuilder b2 = new StringBuilder();
                String inputLine2;
                // A non-200 status here skips this block and reaches the final "Not Found" return
                // after the try.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // 使用StringBuilder对结果进行拼接
                    while ((inputLine2 = buffer.readLine()) != null) {
                        b2.append(inputLine2);
                    }
                    buffer.close();
                    conn.disconnect();
                    String html2 = b2.toString();
                    Element doc2 = Jsoup.parse(html2);
                    String video_url = "";
                    String desc = "";
                    String avatar = "";
                    String nickname = "";
                    String image_url = "";
                    // Each loop keeps only the last match: the last img src, the last "maintext"
                    // text and, below, the last link whose href starts with "https".
                    for (Element co : doc2.getElementsByTag("img")) {
                        avatar = co.attr("src");
                    }
                    for (Element co : doc2.getElementsByClass("maintext")) {
                        desc = co.text();
                    }
                    for (Element co : doc2.getElementsByTag("a")) {
                        String attrDown = co.attr("href");
                        if(attrDown.startsWith("https")) {
                            video_url = attrDown;
                        }
                    }
                    String pattern = "url\\((.*?)\\)";
                    Pattern imagePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE) ;//创建Pattern对象;
                    Matcher matcher = imagePattern.matcher(html2);
                    // The lazy group takes the text inside each "url(...)"; only the final match
                    // is kept as the image URL.
                    while (matcher.find()) {
                        image_url = matcher.group(1);
                    }
                    String pattern2 = "alt=\"(.*?)\"";
                    Pattern imagePattern2 = Pattern.compile(pattern2, Pattern.CASE_INSENSITIVE) ;//创建Pattern对象;
                    matcher = imagePattern2.matcher(html2);
                    // Likewise keeps the last alt attribute value in the page as the nickname.
                    while (matcher.find()) {
                        nickname = matcher.group(1);
                    }
                    // An empty video_url makes new URL throw MalformedURLException, caught below
                    // as "Not Found".
                    resultUrl = new URL(video_url);
                    String host = "www.tiktokcdn.com";
                    if(video_url.startsWith("https")){
                        host = resultUrl.getHost();
                    }
                    // 建立链接
                    conn =(HttpURLConnection) resultUrl.openConnection();
                    // 是否可读取
                    conn.setDoInput(true);
                    // 是否可写入
                    conn.setDoOutput(false);
                    // 是否使用cache
                    conn.setUseCaches(false);
                    // 设置联接超时时间
                    conn.setConnectTimeout(1000*60);
                    // 设置连接输入流超时时间
                    conn.setReadTimeout(1000*60);
                    // 设置请求方法
                    conn.setRequestMethod("GET");
                    // 设置请求属性
                    conn.setRequestProperty("Content-Type", "video/mp4");
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1");
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setRequestProperty("accept", "*/*");
                    conn.setRequestProperty("Host", host);
                    conn.setRequestProperty("Referer", video_url);
                    // Sends the request implicitly; -1 means the server gave no usable length,
                    // which triggers the backend fallback.
                    int size = conn.getContentLength();
                    if(size==-1){
                        String desc_p  = "[a-zA-Z0-9\\u4e00-\\u9fa5,，]+";  //匹配字母、数字、汉字和逗号的正则表达式
                        Pattern pp = Pattern.compile(desc_p,Pattern.CASE_INSENSITIVE) ; //创建Pattern对象
                        matcher = pp.matcher(desc);
                        StringBuilder descBuilder = new StringBuilder();
                        // Keeps only runs of letters, digits, CJK characters and commas, each
                        // followed by a space; "Hi! 你好 #tag" becomes "Hi 你好 tag ".
                        while (matcher.find()) {
                            String s = matcher.group() ;
                            descBuilder.append(s).append(" ");
                        }
                        // Only the cleaned description goes to the backend; the JSON returned
                        // below keeps the raw desc.
                        String data = getJsonParameters(ctx).toString();
                        HashMap<String,String> mapParam = getAuthParameters(ctx);
                        mapParam.put("video_url",video_url);
                        mapParam.put("desc",descBuilder.toString());
                        mapParam.put("data",data);
                        // The signature covers uid, token, once, timestamps, video_url, desc and
                        // data, and is added to the map only after it is computed.
                        String sign = createSign(AppSetting.getAccessKey(ctx), mapParam);
                        mapParam.put("sign", sign);
                        //替换视频地址
                        String postResult = HttpUtil.doPost(AppURL.TIKTOK2_URL,mapParam);
                        // doPost's error strings "-1", "-2", "-3" and an empty body are not JSON
                        // objects, so this throws JSONException, which the handler below maps to
                        // "Not Found".
                        JSONObject job = new JSONObject(postResult);
                        // On result 0 the backend's size and video URL replace the scraped ones;
                        // otherwise size stays -1 and the scraped URL is kept.
                        if(job.getInt("result")==0){
                            size = job.getInt("size");
                            video_url = job.getString("video_url");
                        }
                    }
                    conn.disconnect();
                    JSONObject json = new JSONObject();
                    json.put("result", 0);
                    JSONObject json_info = new JSONObject();
                    String unique_id = "";
                    String start = "https://www.tiktok.com/";
                    if(key.startsWith(start)){//如果是带有@符号的视频链接
                        int indexof = key.indexOf("@");
                        // For a key of the checked prefix followed by "@name/video/123", the id is
                        // the text between "@" and "/video", giving "name".
                        int end = key.indexOf("/video");
                        if(indexof!=-1&&end!=-1){
                            unique_id = key.substring(indexof+1,end);
                        }
                    }
                    json_info.put("unique_id",unique_id);//tiktok号
                    json_info.put("nickname",nickname);//昵称
                    json_info.put("avatar",avatar);//封面
                    json_info.put("desc",desc);//描述
                    json_info.put("size",size);//大小
                    json_info.put("image_url",image_url);
                    json_info.put("created_time","");
                    json_info.put("download_url",video_url);//下载地址
                    json.putOpt("info",json_info);
                    return json.toString();
                }
            }else {
                // Returned when the first page load does not answer 200.
                return "{\"result\":-1,\"msg\":\"Not Found\"}";
            }
        } catch (SocketTimeoutException e){
            e.printStackTrace();
            return "{\"result\":-1,\"msg\":\"Not Found\"}";
        } catch (ProtocolException e) {
            e.printStackTrace();
            return "{\"result\":-1,\"msg\":\"Not Found\"}";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return "{\"result\":-1,\"msg\":\"Not Found\"}";
        }
        // Reached only when the scrape POST does not answer 200.
        return "{\"result\":-1,\"msg\":\"Not Found\"}";
    }




}
