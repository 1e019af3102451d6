/*
 * Stand-in for the update server https://updates.example, which can't be had here. It answers
 * HTTPS on 127.0.0.1 port 443 with the certificate that build.sh makes (target/updates.p12):
 * GET /api/v1/app-version gives the release document made from the APK it serves, the minimum and
 * latest version codes and the notes it is started with; GET /downloads/<the APK's name> gives the
 * APK's bytes; anything else is 404. Tests start it in-process.
 * Alone: java stubs/UpdateServer.java target/updates.p12 APK MIN LATEST [NOTES]
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    /** The body of /api/v1/app-version; a test may put another in its place. */
    public volatile String release;
    private final HttpsServer server;

    public UpdateServer(File keystore, File apk, int minVersionCode, int latestVersionCode, String notes) throws Exception {
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String path = "/downloads/" + apk.getName();
        release = "{\"minVersionCode\":" + minVersionCode + ",\"latestVersionCode\":" + latestVersionCode
            + ",\"downloadUrl\":\"https://updates.example" + path + "\",\"sha256\":\""
            + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) + "\""
            + (notes == null ? "" : ",\"notes\":\"" + notes.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"") + "}";
        char[] password = "updates".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String asked = exchange.getRequestURI().getPath();
            byte[] body = asked.equals("/api/v1/app-version") ? release.getBytes(StandardCharsets.UTF_8) : asked.equals(path) ? bytes : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), args.length > 4 ? args[4] : null);
    }
}
