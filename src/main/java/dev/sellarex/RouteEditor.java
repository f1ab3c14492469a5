/*
 * Lets an admin edit a guard's patrol route with hand clicks. begin ties the player to an actor
 * id; left-clicking a block adds a waypoint and right-clicking one removes it. A left-click or arm
 * swing into the air ends the session and saves. Each waypoint change is written to the actor and
 * saved at once. markers draws each route for its editors and drops sessions whose player, actor
 * or admin rights are gone.
 */
package dev.sellarex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/** One event-driven edit cycle: start, place/remove with hand clicks, finish, save. */
public final class RouteEditor implements Listener {
    private final SellaRexPlugin app;
    /** player to actor id; one route edit per admin at a time. */
    private final Map<UUID, String> editing = new HashMap<>();
    /** Nanosecond time of the most recent block click per editor; a swing right after
     * a block click belongs to that click and does not finish editing. */
    private final Map<UUID, Long> blockSwing = new HashMap<>();

    public RouteEditor(SellaRexPlugin app) { this.app = app; }

    public boolean active(Player player, ActorRecord actor) {
        return actor.id.equals(editing.get(player.getUniqueId()));
    }

    public void begin(Player player, ActorRecord actor) {
        // The route is bound to the guard's home world; a refused start leaves any existing
        // session untouched.
        if (!actor.home().world().equals(player.getWorld().getName())) {
            app.words().tell(player, "Die Route muss in der Welt der Wache liegen.",
                    "Build the route in the guard's world.");
            return;
        }
        // Replaces any earlier session for this player, so one admin edits one guard at a time.
        editing.put(player.getUniqueId(), actor.id);
        player.closeInventory();
        app.words().tell(player, "Linksklick: Punkt setzen. Rechtsklick: Punkt löschen. Linksklick in die Luft: fertig.",
                "Left-click: add point. Right-click: remove point. Swing in the air: finish.");
    }

    public boolean finish(Player player) {
        // Returns false when no session was open, and in that case neither saves nor sends a
        // message.
        if (editing.remove(player.getUniqueId()) == null) return false;
        blockSwing.remove(player.getUniqueId());
        app.save();
        app.words().tell(player, "Route gespeichert; Auswahl beendet.", "Route saved; selection ended.");
        return true;
    }

    public void removeActor(String id) { editing.values().removeIf(id::equals); }

    public void markers() {
        // Iterates over a copy so that stale sessions can be removed inside the loop.
        for (Map.Entry<UUID, String> entry : List.copyOf(editing.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            ActorRecord actor = app.records().find(entry.getValue());
            if (player == null || actor == null || !app.admin(player)) {
                editing.remove(entry.getKey());
                continue;
            }
            for (Spot waypoint : actor.route()) {
                // Waypoints in a world other than the player's current one are not drawn.
                if (!waypoint.world().equals(player.getWorld().getName())) continue;
                drawMarker(player, waypoint);
            }
        }
    }

    /** The client-visible marker path, separated from packet delivery. */
    public static List<Spot> markerPoints(Spot waypoint) {
        Spot centre = waypoint.marker();
        List<Spot> points = new ArrayList<>();
        // Twelve points 30 degrees apart on a circle of radius 0.4 at the marker's height.
        // Example: i = 3 gives angle π/2, which places the point at x + 0, z + 0.4.
        for (int i = 0; i < 12; i++) {
            double angle = Math.PI * 2D * i / 12D;
            points.add(new Spot(centre.world(),
                    centre.x() + Math.cos(angle) * 0.4D, centre.y(),
                    centre.z() + Math.sin(angle) * 0.4D, 0F, 0F));
        }
        return points;
    }

    public static void drawMarker(Player player, Spot waypoint) {
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(118, 235, 120), 0.85F);
        for (Spot point : markerPoints(waypoint)) {
            Location location = point.resolve();
            if (location == null) continue;
            player.spawnParticle(Particle.DUST, location, 1, 0D, 0D, 0D, 0D, dust, true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void block(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        String id = editing.get(player.getUniqueId());
        // Off-hand events are ignored; an event with a null hand still passes.
        if (id == null || event.getHand() != null && event.getHand() != EquipmentSlot.HAND) return;
        // An editor who has lost admin rights has the session ended, which also saves.
        if (!app.admin(player)) { finish(player); return; }
        Action action = event.getAction();
        if (action == Action.LEFT_CLICK_AIR) {
            event.setCancelled(true);
            finish(player);
            return;
        }
        if (event.getClickedBlock() == null || action != Action.LEFT_CLICK_BLOCK
                && action != Action.RIGHT_CLICK_BLOCK) return;
        event.setCancelled(true);
        // swing reads this timestamp, so the arm swing that comes with this block click does not
        // end the session.
        blockSwing.put(player.getUniqueId(), System.nanoTime());
        ActorRecord actor = app.records().find(id);
        if (actor == null) { finish(player); return; }
        Block block = event.getClickedBlock();
        // A passable clicked block is replaced by the block below it, and the player's current yaw
        // is stored with the point.
        Spot selected = Spot.aboveBlock(block.getWorld().getName(),
                block.getX(), block.isPassable() ? block.getY() - 1 : block.getY(), block.getZ(),
                player.getLocation().getYaw());
        if (!selected.world().equals(actor.home().world())) return;
        ArrayList<Spot> points = new ArrayList<>(actor.route());
        if (action == Action.LEFT_CLICK_BLOCK) {
            // The 32-point cap is checked before the duplicate test, so a full route reports the
            // cap even when the block is already on it. Adding a point also turns patrol on.
            if (points.size() >= 32) { app.words().tell(player, "Höchstens 32 Punkte.", "Maximum 32 points."); return; }
            if (points.stream().anyMatch(p -> p.sameBlock(selected))) return;
            points.add(selected);
            actor.put("sentinel.patrol", true);
        } else {
            // Right-click removes every point on the clicked block; the route is saved and the
            // count shown even if no point matched.
            points.removeIf(point -> point.sameBlock(selected));
        }
        actor.route(points);
        app.save();
        app.words().tell(player, "Wegpunkte: " + points.size() + "/32",
                "Waypoints: " + points.size() + "/32");
    }

    @EventHandler
    public void swing(PlayerAnimationEvent event) {
        Player player = event.getPlayer();
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        if (!editing.containsKey(player.getUniqueId())) return;
        /* Checked a tick later: a swing only finishes editing when no block was
         * clicked within the last 350 ms. */
        Bukkit.getScheduler().runTask(app, () -> {
            if (!editing.containsKey(player.getUniqueId())) return;
            // With no block click on record, the default 0 makes the age huge and the swing ends
            // the session. Example: a click 50 ms earlier gives 50_000_000 ns, under the
            // 350_000_000 limit, so editing continues.
            long age = System.nanoTime() - blockSwing.getOrDefault(player.getUniqueId(), 0L);
            if (age > 350_000_000L) finish(player);
        });
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        editing.remove(event.getPlayer().getUniqueId());
        blockSwing.remove(event.getPlayer().getUniqueId());
    }
}
