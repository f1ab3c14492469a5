/*
 * Runs the update check end to end against a local HTTPS server that serves one newer release
 * line, then checks who is told and that the menu toggle is saved. The JVM is made to trust a
 * freshly generated certificate for the release host before the server starts, so the plug-in's
 * request can succeed. The release host is stopped in finally, so it goes down even when an
 * assertion fails.
 */
package dev.sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateHost;

class UpdateTest {
    @TempDir Path folder;

    @Test
    void aNewerReleaseIsAnnouncedInTheLogAndToAdminsAndTheToggleIsStored() throws Exception {
        Path keystore = folder.resolve("updates.p12");
        // keytool writes a self-signed RSA key pair, valid for two days, whose certificate names
        // the release host as a DNS subject alternative name, which hostname checks need.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-alias", "updates", "-dname", "CN=updates.example", "-ext", "san=dns:updates.example", "-validity", "2",
                "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        // Waits for keytool to exit and requires success before the keystore is loaded.
        assertEquals(0, keytool.waitFor());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(keystore.toFile(), "changeit".toCharArray()));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // HttpsURLConnection connections opened afterwards in this JVM trust only the certificates
        // in this keystore, the generated one included.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Path releases = Files.writeString(folder.resolve("releases.jsonl"),
                "{\"schema\":1,\"plugin\":\"sellarex\",\"platforms\":[\"paper\"],\"minecraft\":\"26.3\",\"version\":\"1.0.1-26.3\",\"build\":2,\"url\":\"https://updates.example/download\"}\n");
        // Serves the release file over HTTPS on port 443 with the generated key.
        var host = UpdateHost.start(releases, keystore, "changeit".toCharArray(), 443);
        try (Running server = new Running(folder)) {
            // The announcement is expected within the 101 ticks after the joins.
            String found = server.run("join admin op", "join bob", "tick 100", "tick 1");
            assertTrue(found.contains("[INFO] [SellaRex] Neue Version / new version: 1.0.1-26.3 (Build 2) – https://updates.example/download"), found);
            // Only the operator is told in chat; the player without op must get no message.
            assertTrue(found.contains("[admin] SellaRex » Update verfügbar: 1.0.1-26.3 (Build 2)") && !found.contains("[bob]"), found);
            // An operator who joins after the check is told on join, within 60 ticks.
            assertTrue(server.run("join root op", "tick 60").contains("[root] SellaRex » Update verfügbar"), "told on join");
            // The update command only says that updates are installed by hand.
            assertEquals("[admin] SellaRex » Updates werden manuell installiert.", server.run("admin: /mg update"));
            // Slot 30 of the main menu switches the update hints off, and the choice is written to
            // config.yml.
            assertTrue(server.run("admin: /mg", "click admin 30", "tick 1").contains("30=Update-Hinweise: AUS"));
            assertTrue(server.file("config.yml").contains("update-check: false"));
        } finally {
            host.stop(0);
        }
    }
}
