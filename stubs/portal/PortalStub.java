/*
 * Stand-in for the farm portal (http://www.farm-portal.example/), a server that can't be had here.
 * A small HTTP server on a loopback port, given the newer version's versionCode, versionName and APK file:
 *   GET /api/app/android   -> {"errorCode":"0","data":{"versionCode":..,"versionName":"..","downloadPath":"http://www.farm-portal.example/<file name>"}}
 *   GET /<file name>       -> the file's bytes with its Content-Length (chunked, without one, when sendWithoutLength)
 *   anything else          -> 404
 * The app's url stays as written: useAsProxy() points the JVM's http.proxyHost / http.proxyPort here.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PortalStub {

    private final HttpServer server;
    private final int versionCode;
    private final String versionName;
    private final File apk;
    /** Answers the APK chunked, without a Content-Length, as some servers do. */
    public boolean sendWithoutLength;

    public PortalStub(int versionCode, String versionName, File apk) throws IOException {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sends the app's plain http requests to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        boolean chunked = false;
        if ("/api/app/android".equals(path)) {
            body = ("{\"errorCode\":\"0\",\"data\":{\"versionCode\":" + versionCode
                    + ",\"versionName\":\"" + versionName
                    + "\",\"downloadPath\":\"http://www.farm-portal.example/" + apk.getName() + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (("/" + apk.getName()).equals(path) && apk.isFile()) {
            body = Files.readAllBytes(apk.toPath());
            chunked = sendWithoutLength;
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
