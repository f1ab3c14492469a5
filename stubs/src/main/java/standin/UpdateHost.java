// Stand-in for the update host: answers /api/updates.php over HTTPS from a releases file, one JSON
// object a line; the last release whose plugin, platforms and minecraft match the query, or 404.
package standin;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.yaml.snakeyaml.Yaml;

public final class UpdateHost {
    private UpdateHost() {}

    public static HttpsServer start(Path releases, Path keystore, char[] password, int port) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/updates.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] parts = pair.split("=", 2); query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : ""); }
            String found = null;
            for (String line : Files.readAllLines(releases)) {
                if (line.isBlank() || !(new Yaml().load(line) instanceof Map<?, ?> release)) continue;
                if (String.valueOf(release.get("plugin")).equals(query.get("plugin")) && String.valueOf(release.get("minecraft")).equals(query.get("minecraft"))
                        && release.get("platforms") instanceof List<?> platforms && platforms.contains(query.get("platform"))) found = line.trim();
            }
            byte[] body = (found == null ? "{}" : found).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found == null ? 404 : 200, body.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(body); }
        });
        server.start();
        return server;
    }
}
