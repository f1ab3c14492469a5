/*
 * Checks that an NPC speaks its stored chat message to a player who right-clicks or hits it,
 * filling placeholders, refusing players without its permission and staying silent during its
 * cooldown.
 */
package dev.sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalkTest {
    @TempDir Path folder;

    /**
     * Finds the entity id at the start of the listing line for that name, failing the test if no
     * such entity is spawned.
     */
    static String id(Running server, String name) {
        Matcher found = Pattern.compile("(?m)^(\\d+) \\w+ \"" + name + "\"").matcher(server.run("entities"));
        assertTrue(found.find(), name + " is not spawned");
        return found.group(1);
    }

    @Test
    void rightClickAndHitSpeakWithinPermissionAndCooldown() throws Exception {
        String stored = "actors:\n  gate:\n    type: ZOMBIE\n    invulnerable: false\n    cooldown: 5\n    permission: guard.talk\n"
                + "    chat-message: '&aHallo %player%, ich bin %player_name%'\n    home: {world: world, x: 3.5, y: 64.0, z: 4.5, yaw: 0.0, pitch: 0.0}\n";
        // With placeholders on, both %player% and %player_name% must be filled, and the &a code
        // must not reach the chat.
        try (Running server = new Running(folder, stored, true)) {
            server.run("tick 1", "join alice", "perm alice guard.talk true", "join bob", "join carol", "perm carol guard.talk true");
            String gate = id(server, "gate");
            assertEquals("[alice] Hallo alice, ich bin alice", server.run("use alice " + gate));
            // 150 ms of real time passes, still within cooldown 5, so the second use must print
            // nothing.
            Thread.sleep(150);
            assertEquals("", server.run("use alice " + gate));
            // A player without guard.talk gets a refusal instead of the message.
            assertEquals("[bob] SellaRex » Du darfst diesen NPC nicht benutzen.", server.run("use bob " + gate));
            // A hit speaks as a right click does, and another player's earlier use does not block
            // it.
            assertEquals("[carol] Hallo carol, ich bin carol", server.run("hit carol " + gate));
            // The hit must leave health at 20.0 although invulnerable is false.
            assertTrue(server.run("entities").contains("\"gate\" 3.50 64.00 4.50 yaw=0 health=20.0"));
        }
    }
}
