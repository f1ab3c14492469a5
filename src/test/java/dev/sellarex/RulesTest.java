/*
 * Checks the plug-in's decision helpers at their boundaries: version ordering and release decoding
 * for the update check, patrol turning and weapon choice, language, identifier and colour
 * handling, and permission fallback with block-based walking. Four tests call static methods
 * directly with hand-picked inputs; the last starts a server, builds a wall and a step with
 * setblock and drives ModelNavigation one tick at a time.
 */
package dev.sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir Path folder;

    @Test
    void updateVersionOrdersPreReleasesBuildsAndTheGameSuffix() {
        // The version decides before the build: 1.0.1 beats 1.0.0 although its build 1 is lower
        // than 5.
        assertTrue(UpdateVersion.newer("1.0.1-26.3", 1, "1.0.0-26.3", 5));
        // A pre-release stays below its release even with a higher build.
        assertFalse(UpdateVersion.newer("1.0.0-beta-26.3", 9, "1.0.0-26.3", 1), "a pre-release is below its release");
        // With the game suffix -26.3 removed both read 1.0.0, so build 2 over 1 makes it newer.
        assertTrue(UpdateVersion.newer("1.0.0-26.3", 2, "1.0.0", 1), "the game suffix is dropped; the build decides");
        // A +7 suffix does not raise the version, and equal builds are not newer.
        assertFalse(UpdateVersion.newer("1.0.0+7", 1, "1.0.0", 1));
        // With equal leading parts the longer pre-release ranks higher: beta.1 over beta.
        assertTrue(UpdateVersion.compare("1.0.0-beta.1", "1.0.0-beta") > 0);
        assertTrue(UpdateVersion.compare("1.0.0-beta", "1.0.0-2") > 0, "numeric identifiers rank below alphanumeric ones");
        // Missing parts count as zero, so 1.2 equals 1.2.0.
        assertEquals(0, UpdateVersion.compare("1.2", "1.2.0"));
        // A version with a leading v is not taken as newer, despite build 5.
        assertFalse(UpdateVersion.newer("v2", 5, "1.0", 1));
        // A build of 0 is refused even when the version is higher.
        assertFalse(UpdateVersion.newer("2.0", 0, "1.0", 1));
    }

    @Test
    void decodeRefusesForeignOrUnsafeReleases() throws Exception {
        // One valid release line; the cases below each alter a single part of it.
        String good = "{\"schema\":1,\"plugin\":\"sellarex\",\"platforms\":[\"paper\"],\"minecraft\":\"26.3\",\"version\":\"1.0.1\",\"build\":2,\"url\":\"https://updates.example/d\"}";
        // Decoding yields version, build and URL when plugin and platform match and the release is
        // newer than the running 1.0.0 build 1.
        assertEquals(new UpdateChecker.Release("1.0.1", 2, "https://updates.example/d"), UpdateChecker.decode(good, "sellarex", "paper", "1.0.0", 1));
        // The platform must be in the platforms array; spigot is not.
        assertNull(UpdateChecker.decode(good, "sellarex", "spigot", "1.0.0", 1));
        // The same version and build as the running one is not newer, so null.
        assertNull(UpdateChecker.decode(good, "sellarex", "paper", "1.0.1", 2), "not newer");
        // Each single edit must give null: a plain http URL, an explicit port, another host,
        // another game version or another schema.
        for (String[] change : new String[][] {{"https:", "http:"}, {"example/", "example:8443/"}, {"updates.example", "evil.example"}, {"26.3", "26.2"}, {"\"schema\":1", "\"schema\":2"}})
            assertNull(UpdateChecker.decode(good.replace(change[0], change[1]), "sellarex", "paper", "1.0.0", 1), change[1]);
        // A JSON array around the object is refused; only a bare object decodes.
        assertNull(UpdateChecker.decode("[" + good + "]", "sellarex", "paper", "1.0.0", 1));
        // Padding the body with 32768 spaces is refused, so length is limited, not just content.
        assertNull(UpdateChecker.decode(good + " ".repeat(32768), "sellarex", "paper", "1.0.0", 1));
    }

    @Test
    void routeTurnsAtBothEndsAndTheBowIsKeptDownToMeleeRange() {
        // With one point the index stays 0. In a 4-point route, from 1 moving +1 the next is 2;
        // from 3, the last point, moving +1 it turns back to 2; from 0 moving -1 it turns to 1.
        assertEquals(0, GuardBrain.nextRouteIndex(0, 1, 1));
        assertEquals(2, GuardBrain.nextRouteIndex(1, 1, 4));
        assertEquals(2, GuardBrain.nextRouteIndex(3, 1, 4));
        assertEquals(1, GuardBrain.nextRouteIndex(0, -1, 4));
        // The bow needs the first flag. With the second flag false it is only chosen once the
        // third argument reaches the fifth (6.9 no, 7 yes); with it true it is kept while the
        // third stays above the fourth (3.1 yes, 3 no).
        assertFalse(GuardBrain.rangedChoice(true, false, 6.9, 3, 7));
        assertTrue(GuardBrain.rangedChoice(true, false, 7, 3, 7));
        assertTrue(GuardBrain.rangedChoice(true, true, 3.1, 3, 7));
        assertFalse(GuardBrain.rangedChoice(true, true, 3, 3, 7));
        // With the first flag false the bow is not chosen, even at 9.
        assertFalse(GuardBrain.rangedChoice(false, true, 9, 3, 7));
        // With both ranges 0, a distance of 0.5 is enough for the bow.
        assertTrue(GuardBrain.rangedChoice(true, false, 0.5, 0, 0), "without melee the bow is used from 0.5 blocks");
    }

    @Test
    void wordsChooseLanguageIdentifierAndFormat() {
        // A null language falls back to de, ENG maps to en, and an unknown code such as fr also
        // gives de.
        assertEquals("de", Words.canonical(null));
        assertEquals("en", Words.canonical("ENG"));
        assertEquals("de", Words.canonical("fr"));
        // Identifiers are lower-cased; the space, # and ! are dropped while _ and - are kept.
        assertEquals("gate_1-a", Words.identifier("Gate #_1-A!"));
        // & colour codes become § codes, and § codes pass unchanged.
        assertEquals("§6Gold", Words.legacy("&6Gold"));
        assertEquals("§6Gold", Words.legacy("§6Gold"));
        // Once a tag such as <gold> is present, the text is read as tags, so & stays a plain
        // character.
        assertEquals("§6a & b", Words.legacy("<gold>a & b"), "with a tag, & stays text");
    }

    @Test
    void walkingAndCollisionFollowTheBlocksAndExplicitPermissionsWin() throws Exception {
        try (Running server = new Running(folder)) {
            // The player gets x.new set to false and x.old to true; a stone block at 8 64 0 makes
            // a one-block step.
            server.run("join bob", "perm bob x.new false", "perm bob x.old true", "setblock 8 64 0 stone");
            // Builds a wall two blocks high at x 3 from z -2 to 2.
            for (int z = -2; z <= 2; z++) server.run("setblock 3 64 " + z + " stone", "setblock 3 65 " + z + " stone");
            Player bob = Bukkit.getOnlinePlayers().iterator().next();
            World world = bob.getWorld();
            // An explicitly set new permission decides even when the old one is granted; an unset
            // new one falls back to the old.
            assertFalse(SellaRexPlugin.permission(bob, "x.new", "x.old"));
            assertTrue(SellaRexPlugin.permission(bob, "x.unset", "x.old"));
            // A goal at y 65 over open ground is lowered to 64.
            assertEquals(64.0, NativeAccess.walkingGoal(bob, new Location(world, 6.5, 65, 0.5)).getY());
            // A goal inside the stone at 8 64 0 is raised to 65, its top.
            assertEquals(65.0, NativeAccess.walkingGoal(bob, new Location(world, 8.5, 64, 0.5)).getY());
            // At x 3.5 the player stands inside the wall block.
            assertTrue(NativeAccess.collidesAt(bob, new Location(world, 3.5, 64, 0.5)));
            // At x 2.7 a 0.6-wide player ends exactly at x 3.0, the wall's face; contact alone
            // must not count.
            assertFalse(NativeAccess.collidesAt(bob, new Location(world, 2.7, 64, 0.5)), "touching the wall is no collision");
            ModelNavigation navigation = new ModelNavigation();
            Location goal = new Location(world, 6.5, 64, 0.5);
            // Calls move once per tick with the tick count and advances the server, stopping
            // within 0.3 blocks of the goal or after 300 ticks.
            for (int tick = 0; tick < 300 && bob.getLocation().distance(goal) > 0.3; tick++) {
                navigation.move(bob, goal, 1.0, tick);
                server.run("tick 1");
            }
            // On failure the message carries the navigation's diagnostic text and the last
            // position.
            assertTrue(bob.getLocation().distance(goal) <= 0.3, navigation.diagnostic + " at " + bob.getLocation());
        }
    }
}
