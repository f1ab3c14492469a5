/*
 * Drives a scripted server through the /mg command. Each run line joins players, sets permissions,
 * sends commands or chat, clicks menu slots, advances ticks or lists entities. The returned text
 * echoes what players, the console and menus received. Messages default to German, so most
 * expected strings are German.
 */
package dev.sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir Path folder;

    @Test
    void helpForAnyoneEveryOtherSubCommandNeedsAdminRights() throws Exception {
        try (Running server = new Running(folder)) {
            // admin is op but has sellarex.admin set to false explicitly, while bob holds no
            // rights at all.
            server.run("join bob", "join admin op", "perm admin sellarex.admin false");
            String help = server.run("bob: /mg help");
            assertTrue(help.startsWith("[bob] SellaRex » Zombie- und Skelettwachen") && help.contains("/mg create <id>"), help);
            // credits answers with exactly the help text.
            assertEquals(help, server.run("bob: /mg credits"));
            assertEquals("[bob] SellaRex » Du brauchst Verwaltungsrechte.", server.run("bob: /mg list"));
            assertEquals("[admin] SellaRex » Du brauchst Verwaltungsrechte.", server.run("admin: /mg"), "an explicit permission beats op");
        }
    }

    @Test
    void languageIsStoredPerPlayerAndSwitchesMessagesAndMenus() throws Exception {
        try (Running server = new Running(folder)) {
            // bob is explicitly denied sellarex.language.
            server.run("join admin op", "join bob", "perm bob sellarex.language false");
            assertEquals("[admin] SellaRex » Language: English", server.run("admin: /mg lang eng"));
            // The file holds "en" although "eng" was typed, so eng is taken as a second name for
            // English.
            assertTrue(server.file("actor-languages.yml").contains(": en"));
            assertTrue(server.run("admin: /mg").contains("menu admin \"SellaRex — management\""));
            // Clicking slot 22 of the English management menu reopens it a tick later under its
            // German title.
            assertTrue(server.run("click admin 22", "tick 1").contains("menu admin \"SellaRex — Verwaltung\""));
            assertEquals("[admin] SellaRex » /mg lang de|en|eng", server.run("admin: /mg lang fr"));
            assertEquals("[bob] SellaRex » Keine Sprachberechtigung.", server.run("bob: /mg lang en"));
            server.run("admin: /mg lang en");
        }
        // A second server on the same folder reads actor-languages.yml, so the English chosen by
        // the last command persists.
        try (Running again = new Running(folder)) {
            assertTrue(again.run("join admin op", "admin: /mg help").contains("[admin] SellaRex » Zombie and skeleton guards"));
        }
    }

    @Test
    void createStoresSpawnsOpensTheEditorAndRefusesBadInput() throws Exception {
        try (Running server = new Running(folder)) {
            server.run("join admin op", "tp admin 5.5 64 7.5 90");
            // The id "Gate" is stored and shown in lower case, and the home takes the admin's
            // position and yaw 90.
            String created = server.run("admin: /mg create Gate zombie", "entities");
            assertTrue(created.contains("menu admin \"NPC verwalten: gate\""), created);
            assertTrue(created.contains("ZOMBIE \"gate\" 5.50 64.00 7.50 yaw=90"), created);
            assertTrue(server.file("actors.yml").contains("gate:"));
            assertTrue(server.run("admin: /mg create gate").contains("Aktion fehlgeschlagen: ID"));
            // A taken id, an id of only punctuation and an unknown type are each refused, with the
            // reason shown after the failure message.
            assertTrue(server.run("admin: /mg create !!").contains("Aktion fehlgeschlagen: ID"));
            assertTrue(server.run("admin: /mg create wall creeper").contains("Aktion fehlgeschlagen: Type"));
            // Slot 10 of the management menu asks for an id in chat; a plain id given there
            // creates a skeleton.
            assertTrue(server.run("admin: /mg", "click admin 10", "tick 1").contains("Kennung für den neuen NPC eingeben"));
            assertTrue(server.run("chat admin wall", "tick 1", "entities").contains("SKELETON \"wall\""));
        }
    }

    @Test
    void listNamesIdsOnTheConsoleAndPagesTheDirectoryBy45() throws Exception {
        StringBuilder stored = new StringBuilder("actors:\n");
        // Builds 46 zombie records, npc00 to npc45, each at x = i + 0.5: one page of 45 plus one
        // left over.
        for (int i = 0; i < 46; i++) stored.append(String.format("  npc%02d:\n    type: ZOMBIE\n    home: {world: world, x: %d.5, y: 64.0, z: 0.5, yaw: 0.0, pitch: 0.0}\n", i, i));
        try (Running server = new Running(folder, stored.toString(), false)) {
            assertTrue(server.run("mg list").contains("[console] npc00, npc01, npc02"));
            String first = server.run("join admin op", "admin: /mg list");
            // A page fills slots 0 to 44 with ids; slot 45 holds previous page and slot 53 next
            // page.
            assertTrue(first.contains("Seite 1\": 0=npc00, ") && first.contains("44=npc44, 45=Vorherige Seite"), first);
            assertTrue(server.run("click admin 45", "tick 1").contains("Seite 1\": 0=npc00"), "the first page stays first");
            assertTrue(server.run("click admin 53", "tick 1").contains("Seite 2\": 0=npc45, 45=Vorherige Seite"));
            assertTrue(server.run("click admin 53", "tick 1").contains("Seite 2\": 0=npc45, 45="), "the last page stays last");
        }
    }

    @Test
    void commandsOnOneNpc() throws Exception {
        try (Running server = new Running(folder)) {
            server.run("join admin op", "admin: /mg create gate zombie", "tick 1", "tp admin 9.5 64 9.5 180");
            assertEquals("[admin] SellaRex » NPC nicht gefunden. /mg gui", server.run("admin: /mg edit nobody"));
            assertEquals("[admin] SellaRex » Ausgewählt: gate", server.run("admin: /mg select gate"));
            // here moves the home to the admin's spot and facing, and the NPC then stands there.
            assertTrue(server.run("admin: /mg here", "entities").contains("ZOMBIE \"gate\" 9.50 64.00 9.50 yaw=180"));
            assertTrue(server.run("tp admin 0.5 64 0.5", "admin: /mg tp gate", "entities").contains("PLAYER admin 9.50 64.00 9.50"));
            assertTrue(server.run("admin: /mg edit gate").contains("menu admin \"NPC verwalten: gate\""));
            // Two ticks let the guard settle, so diagnose reports it in POST.
            assertTrue(server.run("tick 2", "admin: /mg diagnose gate").contains("[admin] gate: POST | Standplatz / posted"));
            assertEquals("[admin] SellaRex » NPC gelöscht.", server.run("admin: /mg delete gate"));
            assertFalse(server.file("actors.yml").contains("gate"));
            // After delete the console reports the id as not spawned.
            assertEquals("[console] gate: not spawned", server.run("mg diagnose gate"));
        }
    }

    @Test
    void reloadClosesMenusSavesReloadsTheConfigAndRespawns() throws Exception {
        try (Running server = new Running(folder)) {
            server.run("join admin op", "admin: /mg create gate zombie", "tick 1");
            // TalkTest.id gives the identifier of the live gate entity; it is taken before the
            // reload so it can be compared with the one after.
            String before = TalkTest.id(server, "gate");
            // The new config turns sneak-edit off, which the last assert relies on.
            Files.writeString(folder.resolve("plugins/SellaRex/config.yml"), "settings:\n  sneak-edit: false\n");
            String reload = server.run("admin: /mg reload");
            assertTrue(reload.startsWith("close admin \"NPC verwalten: gate\"") && reload.endsWith("Einstellungen neu geladen."), reload);
            // A changed identifier shows the NPC was respawned.
            assertNotEquals(before, TalkTest.id(server, "gate"));
            assertFalse(server.run("sneak admin on", "use admin " + TalkTest.id(server, "gate")).contains("menu"), "sneak-edit is off now");
        }
    }

    @Test
    void tabCompletesSubCommandsIdsTypesAndLanguagesByPrefix() throws Exception {
        try (Running server = new Running(folder)) {
            server.run("join admin op", "join bob", "admin: /mg create gate zombie");
            assertEquals("tab: create", server.run("tab admin /mg cr"));
            assertEquals("tab: gate", server.run("tab admin /mg edit G"));
            // With an id typed, the third word completes to the two types in lower case.
            assertEquals("tab: skeleton, zombie", server.run("tab admin /mg create x "));
            assertEquals("tab: save, speichern", server.run("tab admin /mg route gate s"));
            // bob, without admin rights, is offered only lang.
            assertEquals("tab: lang", server.run("tab bob /mg l"));
            assertEquals("tab: en, eng", server.run("tab bob /mg lang e"));
        }
    }

    @Test
    void aChatPromptTakesTheNextMessageUnlessCancelled() throws Exception {
        try (Running server = new Running(folder)) {
            // Slot 10 of the editor that create opens waits for the next chat message.
            server.run("join admin op", "admin: /mg create gate zombie", "click admin 10", "tick 1");
            assertTrue(server.run("chat admin abbrechen", "tick 1").endsWith("[admin] SellaRex » Eingabe beendet."));
            // After the cancel, chat goes out to everyone again.
            assertEquals("<admin> Torwache", server.run("chat admin Torwache", "tick 1"));
            server.run("admin: /mg edit gate", "click admin 10", "tick 1");
            // While a prompt waits, the message is taken as the name and not shown as chat.
            assertFalse(server.run("chat admin Torwache", "tick 1").contains("<admin>"));
            assertTrue(server.file("actors.yml").contains("name: Torwache"));
        }
    }
}
