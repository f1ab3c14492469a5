/*
 * Tests the guards' combat, navigation, patrol and ambient behaviour on a scripted server. Most
 * tests start it from actors.yml text built by guard(), place mobs, players or blocks around the
 * home, advance ticks and match entity listings or diagnose output. One test calls ModelNavigation
 * directly and one launches arrows by hand.
 */
package dev.sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuardTest {
    @TempDir Path folder;

    /**
     * Builds one record in the indentation actors.yml expects under "actors:". more must be whole
     * lines indented by four spaces, since it lands between type and home. Every home is at y 64,
     * z 0.5 and yaw 90.
     */
    static String guard(String id, String type, double x, String more) {
        return "  " + id + ":\n    type: " + type + "\n" + more + "    home: {world: world, x: " + x + ", y: 64.0, z: 0.5, yaw: 90.0, pitch: 0.0}\n";
    }

    @Test
    void meleeGuardFightsAHostileMobReturnsToItsPostAndSparesPlayers() throws Exception {
        // Looking at players is off, so bob standing nearby cannot spoil the final yaw 90 check at
        // home.
        try (Running server = new Running(folder, "actors:\n" + guard("gate", "ZOMBIE", 0.5, "    look-at-players: false\n"), false)) {
            server.run("join bob", "tp bob 2.5 64 2.5", "tick 4");
            assertTrue(server.run("mg diagnose gate").contains("gate: POST | Standplatz / posted"));
            // A hostile skeleton five blocks east should pull the guard out of POST into FIGHT.
            String fight = server.run("spawn skeleton 5.5 64 0.5", "tick 20", "mg diagnose gate");
            assertTrue(fight.contains("gate: FIGHT"), fight);
            assertTrue(server.run("tick 200").contains("SKELETON 5.50 64.00 0.50 yaw=0 health=0.0 hand=BOW died"));
            assertTrue(server.run("tick 100", "entities").contains("ZOMBIE \"gate\" 0.50 64.00 0.50 yaw=90"));
            assertTrue(server.run("mg diagnose gate", "entities").contains("PLAYER bob 2.50 64.00 2.50 yaw=0 health=20.0"));
        }
    }

    @Test
    void guardGivesUpATargetItCannotReach() throws Exception {
        try (Running server = new Running(folder, "actors:\n" + guard("gate", "ZOMBIE", 0.5, ""), false)) {
            // Stone two blocks high fills the eight columns around 6,64,0, so the zombie there is
            // shut in.
            for (int x = 5; x <= 7; x++) for (int z = -1; z <= 1; z++) if (x != 6 || z != 0) server.run("setblock " + x + " 64 " + z + " stone", "setblock " + x + " 65 " + z + " stone");
            String after = server.run("spawn zombie 6.5 64 0.5", "tick 200", "entities");
            // The guard stands at home and the zombie keeps full health, so the unreachable target
            // was dropped.
            assertTrue(after.contains("ZOMBIE \"gate\" 0.50 64.00 0.50") && after.contains("ZOMBIE 6.50 64.00 0.50 yaw=0 health=20.0"), after);
        }
    }

    @Test
    void modelNavigationDropsOnlyOverAnOpenEdge() throws Exception {
        try (Running server = new Running(folder)) {
            // Column 1,0 gets a two-high stone wall at y 64 and 65 over an air pocket at 62 and
            // 63.
            server.run("join bob", "setblock 1 64 0 stone", "setblock 1 65 0 stone", "setblock 1 63 0 air", "setblock 1 62 0 air");
            Player bob = Bukkit.getOnlinePlayers().iterator().next();
            ModelNavigation navigation = new ModelNavigation();
            navigation.move(bob, new Location(bob.getWorld(), 1.5, 62, 0.5), 1, 0);
            assertTrue(navigation.diagnostic.startsWith("Kein weiterer"), "no path through the wall above the pocket: " + navigation.diagnostic);
            server.run("setblock 1 64 0 air", "setblock 1 65 0 air");
            navigation.move(bob, new Location(bob.getWorld(), 1.5, 62, 0.5), 1, 30);
            // With the wall gone the pocket is an open pit, and the path to it has one step.
            assertEquals("Laufweg / path 0/1", navigation.diagnostic, "the open pit is a drop");
        }
    }

    @Test
    void skeletonShootsFromTheSwitchDistanceAndIsOffWhenDisabled() throws Exception {
        // Two guards: a skeleton archer at the home row, and a zombie 30 blocks away with sentinel
        // off.
        String stored = "actors:\n" + guard("archer", "SKELETON", 0.5, "") + guard("idle", "ZOMBIE", 30.5, "    sentinel:\n      enabled: false\n");
        try (Running server = new Running(folder, stored, false)) {
            String shot = server.run("spawn zombie 8.5 64 0.5", "tick 40", "entities");
            assertTrue(shot.contains("sound ENTITY_SKELETON_SHOOT"), shot);
            // The zombie eight blocks away was hit: 20 minus 16.5 is 3.5 damage.
            assertTrue(shot.contains("ZOMBIE 8.50 64.00 0.50 yaw=0 health=16.5"), shot);
            assertTrue(server.run("mg diagnose idle").contains("idle: OFF"));
        }
    }

    @Test
    void guardPatrolsItsRouteBackAndForth() throws Exception {
        // Patrol is on, with a route of two points: 6.5, 0.5 on the home row and 6.5, 6.5 six
        // blocks along z.
        String route = "    sentinel:\n      patrol: true\n    route:\n    - {world: world, x: 6.5, y: 64.0, z: 0.5, yaw: 0.0, pitch: 0.0}\n    - {world: world, x: 6.5, y: 64.0, z: 6.5, yaw: 0.0, pitch: 0.0}\n";
        try (Running server = new Running(folder, "actors:\n" + guard("walker", "ZOMBIE", 0.5, route), false)) {
            StringBuilder zones = new StringBuilder();
            for (int i = 0; i < 30; i++) {
                Matcher at = Pattern.compile("\"walker\" ([\\d.]+) 64.00 ([\\d.]+)").matcher(server.run("tick 10", "entities"));
                assertTrue(at.find());
                // Each sample adds C when z is above 4, near the second route point, and A when x
                // is below 2.5, near home; it adds nothing between them.
                zones.append(Double.parseDouble(at.group(2)) > 4 ? "C" : Double.parseDouble(at.group(1)) < 2.5 ? "A" : "");
            }
            // Runs of one letter collapse, so ACAC demands alternating visits to both zones, at
            // least two each.
            assertTrue(zones.toString().replaceAll("(.)\\1+", "$1").contains("ACAC"), zones.toString());
            assertTrue(server.run("mg diagnose walker").contains("walker: PATROL"));
        }
    }

    @Test
    void guardArrowsHitOnlyWhatTheGuardMayAttack() throws Exception {
        // Sentinel is off, so the archer stays in OFF and the arrows that matter are the two
        // launched below.
        try (Running server = new Running(folder, "actors:\n" + guard("archer", "SKELETON", 0.5, "    sentinel:\n      enabled: false\n"), false)) {
            server.run("join bob", "tp bob 0.5 64 6.5", "spawn zombie 6.5 64 0.5", "tick 1");
            Player bob = Bukkit.getOnlinePlayers().iterator().next();
            LivingEntity archer = null, zombie = null;
            // The NPC carries the actor tag; the other nearby entity is the zombie.
            for (Entity near : bob.getNearbyEntities(20, 20, 20)) if (Actors.protectedNpc(near)) archer = (LivingEntity) near; else zombie = (LivingEntity) near;
            for (LivingEntity target : new LivingEntity[] {bob, zombie}) {
                Vector aim = target.getLocation().toVector().subtract(archer.getLocation().toVector()).normalize();
                Arrow arrow = archer.launchProjectile(Arrow.class, aim);
                arrow.setDamage(4);
                // The shooter tag with the archer's id marks each arrow as this guard's shot.
                arrow.getPersistentDataContainer().set(Shots.SHOOTER, PersistentDataType.STRING, "archer");
            }
            String hits = server.run("tick 10", "entities");
            // bob keeps 20 health while the zombie loses the set damage of 4, ending at 16.
            assertTrue(hits.contains("PLAYER bob 0.50 64.00 6.50 yaw=0 health=20.0") && hits.contains("ZOMBIE 6.50 64.00 0.50 yaw=0 health=16.0"), hits);
            assertFalse(hits.contains("ARROW"));
        }
    }

    @Test
    void ambientLooksSpeaksOnApproachShowsParticleAndHologram() throws Exception {
        String more = "    chat-on-approach: true\n    chat-message: Halt, %player%!\n    permission: guard.talk\n    particle: FLAME\n    hologram: [Wache, Tor]\n";
        try (Running server = new Running(folder, "actors:\n" + guard("gate", "ZOMBIE", 0.5, more), false)) {
            // bob stands 3 blocks east and eve 3.5 blocks along z, both inside the default chat
            // range of 4 and look range of 8.
            String near = server.run("join bob", "perm bob guard.talk true", "join eve", "tp eve 0.5 64 4", "tp bob 3.5 64 0.5", "tick 10", "entities");
            assertTrue(near.contains("[bob] Halt, bob!") && near.contains("particles bob: 3 FLAME"), near);
            assertFalse(near.contains("[eve] Halt"), "eve lacks the NPC's permission");
            // bob is nearer, so the guard turns to him; yaw 270 faces east.
            assertTrue(near.contains("ZOMBIE \"gate\" 0.50 64.00 0.50 yaw=270"), "the guard looks at bob");
            // The last line sits 0.3 above the zombie's height at 66.25, and each earlier line
            // sits 0.27 higher, giving 66.52.
            assertTrue(near.contains("TEXT_DISPLAY 0.50 66.52 0.50 yaw=90 text=\"Wache\"") && near.contains("TEXT_DISPLAY 0.50 66.25 0.50 yaw=90 text=\"Tor\""), near);
            assertFalse(server.run("tick 10").contains("Halt"), "once per approach");
            // At 10 blocks bob leaves the chat range, so coming back to 2 blocks greets him again.
            assertTrue(server.run("tp bob 10.5 64 0.5", "tick 10", "tp bob 2.5 64 0.5", "tick 10").contains("[bob] Halt, bob!"));
        }
    }
}
