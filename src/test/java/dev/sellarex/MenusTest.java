/*
 * Scripts an operator through the plug-in's inventory menus on a freshly started server and checks
 * each edit twice: in the live entity listing and in the saved actors.yml. Each Running.run call
 * feeds its lines to the host in order and returns only what was printed since the previous call,
 * so every assertion sees just the output of its own batch. A click names a menu slot, a chat line
 * answers a prompt opened by the click before it, and tick advances the server; the three tests
 * cover general settings, equipment templates and patrol routes.
 */
package dev.sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenusTest {
    @TempDir Path folder;

    @Test
    void editingInMenusChangesTheRecordAndTheLiveNpc() throws Exception {
        try (Running server = new Running(folder)) {
            // Creates a zombie NPC called gate and clicks slot 10 of the admin's open menu; the
            // chat line sent next is taken as the new display name.
            server.run("join admin op", "admin: /mg create gate zombie", "tick 1", "click admin 10", "tick 1");
            // The listing must show the name as Torwache, with the &6 colour code gone, still on a
            // zombie.
            assertTrue(server.run("chat admin &6Torwache", "tick 1", "entities").contains("ZOMBIE \"Torwache\""));
            // Slot 12 and then slot 0 change the type; the NPC must come back as a skeleton that
            // keeps the name it was given.
            assertTrue(server.run("click admin 12", "tick 1", "click admin 0", "tick 1", "entities").contains("SKELETON \"Torwache\""));
            server.run("click admin 23", "tick 1");
            // After slot 23, a click on slot 14 must print the menu again with slot 14 reading
            // Leuchten: AN; the file check further down expects glowing: true to be stored.
            assertTrue(server.run("click admin 14", "tick 1").contains("14=Leuchten: AN"));
            // A shift click on slot 20 must leave Abklingzeit at 5.0, which is stored as cooldown:
            // 5.
            assertTrue(server.run("click admin 20 shift", "tick 1").contains("20=Abklingzeit: 5.0"));
            // The chat line after slots 31, 25 and 10 is stored verbatim as chat-message, with
            // %player% left unfilled.
            server.run("click admin 31", "tick 1", "click admin 25", "tick 1", "click admin 10", "tick 1", "chat admin Hallo %player%", "tick 1");
            server.run("click admin 22", "tick 1", "click admin 28", "tick 1", "click admin 40", "tick 1", "chat admin Wache", "tick 1");
            // The chat line after slots 22, 28 and 40 must appear as a TEXT_DISPLAY entity with
            // exactly that text at 0.50 66.29 0.50.
            assertTrue(server.run("entities").contains("TEXT_DISPLAY 0.50 66.29 0.50 yaw=0 text=\"Wache\""));
            // Slots 49, 30 and 0 choose a particle; actors.yml is read while the server still
            // runs, so FLAME must be saved right after the click, not only on shutdown.
            server.run("click admin 49", "tick 1", "click admin 30", "tick 1", "click admin 0", "tick 1");
            assertTrue(server.file("actors.yml").contains("particle: FLAME"));
            // The admin is teleported first; slot 14 must then move the skeleton to the admin's
            // exact position, 6.50 64.00 6.50.
            String moved = server.run("tp admin 6.5 64 6.5", "click admin 14", "tick 1", "entities");
            assertTrue(moved.contains("SKELETON \"Torwache\" 6.50 64.00 6.50"), moved);
            String stored = server.file("actors.yml");
            // All edits made above must be in the file at once; the stored text is passed as the
            // failure message.
            assertTrue(stored.contains("glowing: true") && stored.contains("cooldown: 5") && stored.contains("chat-message: Hallo %player%") && stored.contains("type: SKELETON"), stored);
            // Slot 52 deletes only on a shift click; a plain click must not bring up the
            // NPC-Verzeichnis page.
            assertFalse(server.run("click admin 52", "tick 1").contains("NPC-Verzeichnis"), "a plain click does not delete");
            // The shift click deletes gate and opens page 1 of the NPC-Verzeichnis menu, with an
            // entry for slot 45.
            assertTrue(server.run("click admin 52 shift", "tick 1", "entities").contains("NPC-Verzeichnis — Seite 1\": 45="));
            // The deletion must reach actors.yml as well.
            assertFalse(server.file("actors.yml").contains("gate"));
        }
    }

    @Test
    void equipmentTemplatesFromCursorOrInventoryAreWornAndRightClickRemovesThem() throws Exception {
        try (Running server = new Running(folder)) {
            // The sword with sharpness 3 and the bow with power 2 go into the admin's inventory
            // for the template clicks below.
            server.run("join admin op", "admin: /mg create gate skeleton", "tick 1", "give admin diamond_sword sharpness=3", "give admin bow power=2");
            // Without any equipment template set, the skeleton keeps the bow it spawns with.
            assertTrue(server.run("entities").contains("hand=BOW"), "an unconfigured skeleton keeps its bow");
            // After slot 32, clicking slot 19 with an iron helmet on the cursor must make it the
            // head item; the cursor is cleared afterwards so the next clicks carry nothing.
            server.run("click admin 32", "tick 1", "cursor admin iron_helmet", "click admin 19", "tick 1", "cursor admin none");
            // Slots 37 and 43 are each followed by a click on 54 or 55; the checks below expect
            // the sword in hand and the bow stored as ranged-weapon, so both are taken from the
            // admin's inventory with their enchantments.
            server.run("click admin 37", "tick 1", "click admin 54", "tick 1", "click admin 43", "tick 1", "click admin 55", "tick 1");
            String worn = server.run("entities");
            // The configured sword replaces the spawned bow in hand, with sharpness 3 carried
            // over.
            assertTrue(worn.contains("hand=DIAMOND_SWORD {sharpness=3} head=IRON_HELMET"), worn);
            String stored = server.file("actors.yml");
            // equipment-configured: true must be stored alongside the HEAD entry and the ranged
            // weapon with power 2.
            assertTrue(stored.contains("HEAD:") && stored.contains("ranged-weapon:") && stored.contains("power: 2") && stored.contains("equipment-configured: true"), stored);
            // A right click on slot 19 clears the head template, and the listed entity must lose
            // its head item straight away.
            assertFalse(server.run("click admin 19 right", "tick 1", "entities").contains("head="));
        }
    }

    @Test
    void routeIsEditedByBlockClicksAndInTheGuardMenu() throws Exception {
        try (Running server = new Running(folder)) {
            server.run("join admin op", "admin: /mg create gate zombie", "tick 1");
            // The route command puts the admin into block selection and explains the clicks in
            // chat.
            assertTrue(server.run("admin: /mg route gate").contains("Linksklick: Punkt setzen."));
            // A left click adds the block as a point; the reply reports the count out of at most
            // 32.
            assertTrue(server.run("block admin left 5 63 5").endsWith("Wegpunkte: 1/32"));
            // Clicking the same block again adds nothing and prints no count.
            assertFalse(server.run("block admin left 5 63 5").contains("Wegpunkte"), "the same block counts once");
            // The block at 8 64 5 can be passed through, so the point goes to the block beneath
            // it, making 2 of 32.
            assertTrue(server.run("block admin left 8 64 5", "tick 1").endsWith("Wegpunkte: 2/32"), "a passable block means the one beneath");
            // While selecting, ten ticks must show the admin a batch of 24 DUST particles as
            // markers.
            assertTrue(server.run("tick 10").contains("particles admin: 24 DUST"));
            // A right click on a block already in the route removes it, leaving 1.
            assertTrue(server.run("block admin right 5 63 5").endsWith("Wegpunkte: 1/32"));
            // Swinging the arm ends the selection and saves the route.
            assertTrue(server.run("swing admin").endsWith("Route gespeichert; Auswahl beendet."));
            String stored = server.file("actors.yml");
            // Points are stored at block centres: block x 8 becomes x: 8.5, and the removed point
            // at block 5 must not appear as x: 5.5.
            assertTrue(stored.contains("patrol: true") && stored.contains("x: 8.5") && !stored.contains("x: 5.5"), stored);
            // Once selection has ended, ten ticks must print nothing, so no markers remain.
            assertEquals("", server.run("tick 10"), "no markers once editing ended");
            // Opens the edit menu, clicks slot 34, then moves the admin to 3.5 64 3.5 before the
            // next click.
            server.run("admin: /mg edit gate", "click admin 34", "tick 1", "tp admin 3.5 64 3.5");
            // Slot 30 must add a point where the admin stands, raising the route from 1 to 2, and
            // the reprinted menu offers block clicks at slot 28.
            assertTrue(server.run("click admin 30", "tick 1").contains("28=Wegpunkte per Blockklick"));
            // Archive reads actors.yml from disk, so the count shows what was saved.
            assertEquals(2, new Archive(folder.resolve("plugins/SellaRex/actors.yml")).find("gate").route().size());
            // After slot 32 and a plain click on slot 34, one point must remain: the plain click
            // does not clear the route.
            server.run("click admin 32", "tick 1", "click admin 34", "tick 1");
            assertEquals(1, new Archive(folder.resolve("plugins/SellaRex/actors.yml")).find("gate").route().size(), "clearing needs shift");
            // A shift click on slot 34 clears the route, and block selection starts again.
            server.run("click admin 34 shift", "tick 1", "admin: /mg route gate");
            // Adds 32 distinct blocks along z 20.
            for (int x = 0; x < 32; x++) server.run("block admin left " + x + " 63 20");
            // A 33rd block is refused with the limit message.
            assertTrue(server.run("block admin left 40 63 20").endsWith("Höchstens 32 Punkte."));
        }
    }
}
