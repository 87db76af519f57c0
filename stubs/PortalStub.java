// Stand-in for the site portal.example, which can't be had here: an HTTPS server on 127.0.0.1:443
// that records push subscriptions and serves the files of its folder (app/android.json, push.png).
// Start it from the project's root: java stubs/PortalStub.java [folder, default stubs]
// The app reaches it through stubs/hosts and stubs/portal.p12 (pom.xml).
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.regex.*;
import javax.net.ssl.*;

public class PortalStub {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
        char[] password = "animeler".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(Path.of("stubs/portal.p12")), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = dir.resolve(path.substring(1));
            if (exchange.getRequestMethod().equals("POST") && path.equals("/api/push/subscribe")) {
                subscribe(exchange, dir);
            } else if (Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "not found".getBytes());
            }
        });
        server.start();
        System.out.println("portal.example stand-in serving " + dir.toAbsolutePath());
    }

    /** Records the device (token, platform, logged in by the aml_user cookie) in subscriptions.txt. */
    private static void subscribe(HttpExchange exchange, Path dir) throws IOException {
        String json = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        String token = field(json, "token");
        if (token == null || token.isBlank()) {
            reply(exchange, 400, "{\"error\":\"token\"}".getBytes());
            return;
        }
        String cookie = "; " + exchange.getRequestHeaders().getFirst("Cookie");
        String line = token + " " + field(json, "platform") + (cookie.contains("; aml_user=") ? " user\n" : " guest\n");
        try {
            Files.writeString(dir.resolve("subscriptions.txt"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            reply(exchange, 500, "{\"error\":\"storage\"}".getBytes());
            return;
        }
        System.out.print("subscribed: " + line);
        reply(exchange, 200, "{\"ok\":true}".getBytes());
    }

    /** A string field, without escapes, of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
