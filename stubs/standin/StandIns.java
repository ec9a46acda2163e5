// Stand-in start-up: serves the stand-ins for the Kuaishou site and the maker's API on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stand-in start-up. The app's two servers, the Kuaishou site (KuaishouSite) and the maker's API
 * (MakerApi), can't be reached from here: both are served by one HTTPS server on 127.0.0.1:443,
 * told apart by the Host header, with the certificate that stubs/make-keystore.sh makes. The JVM
 * reaches them at the app's own addresses through -Djdk.net.hosts.file=stubs/hosts and a trust
 * store holding that certificate. The site's media go over plain http on a free port.
 */
public final class StandIns {
    private static KuaishouSite site;
    private static MakerApi api;

    private StandIns() {
    }

    /**
     * Starts both stand-ins once; a later call only points the site at another items folder.
     */
    public static synchronized void start(Path items) throws Exception {
        if (site != null) {
            site.setItems(items);
            return;
        }
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KuaishouSite newSite = new KuaishouSite(items, "http://127.0.0.1:" + media.getAddress().getPort());
        media.createContext("/", newSite::serveMedia);
        media.setExecutor(Executors.newCachedThreadPool());
        media.start();

        MakerApi newApi = new MakerApi();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            if (host.equals("media-api.example")) {
                newApi.handle(exchange);
            } else {
                newSite.handle(exchange, host);
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        site = newSite;
        api = newApi;
    }

    public static KuaishouSite site() {
        return site;
    }

    public static MakerApi api() {
        return api;
    }

    // The server side uses Conscrypt: a JDK (SunJSSE) server context in a Robolectric JVM breaks
    // the JDK's TLS for the clients.
    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
