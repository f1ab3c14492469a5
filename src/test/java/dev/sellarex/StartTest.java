/*
 * Starts with one stored zombie NPC and follows its lifecycle: the default config and start-up log
 * line, the spawn on the first tick, and the save and cleanup when the server closes.
 */
package dev.sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path folder;

    @Test
    void enablesSpawnsStoredNpcsOnTheFirstTickAndSavesOnDisable() throws Exception {
        String stored = "actors:\n  gate:\n    type: ZOMBIE\n    home: {world: world, x: 3.5, y: 64.0, z: 4.5, yaw: 90.0, pitch: 0.0}\n";
        // Not in try-with-resources, since the server is closed by hand midway.
        Running server = new Running(folder, stored, false);
        assertTrue(server.file("config.yml").contains("update-check: true"));
        // run with no lines returns the log printed during start-up, including the NPC count.
        assertTrue(server.run().contains("[SellaRex] SellaRex 1.0.0-26.3 | Neuimplementierung | 1 NPCs"));
        String first = server.run("tick 1", "entities", "mg list");
        assertTrue(first.contains("ZOMBIE \"gate\" 3.50 64.00 4.50"), first);
        // The console's mg list must end with the stored name.
        assertTrue(first.endsWith("[console] gate"), first);
        // An operator opens the main menu so that closing the server has a menu to close.
        server.run("join admin op", "admin: /mg");
        server.close();
        assertTrue(server.file("actors.yml").contains("gate:"));
        // Output from stopping is still collected after close: the menu must be closed and the
        // zombie gone.
        String stopped = server.run("entities");
        assertTrue(stopped.contains("close admin \"SellaRex — Verwaltung\"") && !stopped.contains("ZOMBIE"), stopped);
    }
}
