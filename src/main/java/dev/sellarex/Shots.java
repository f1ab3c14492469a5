/*
 * Checks each projectile hit for a guard actor id stored under SHOOTER. When the guard may not
 * attack the target, the damage is cancelled and the projectile is removed.
 */
package dev.sellarex;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.persistence.PersistentDataType;

/** Cancels guard projectile hits on targets the guard may not attack. */
public final class Shots implements Listener {
    public static final NamespacedKey SHOOTER =
            new NamespacedKey("sellarex", "arrow-owner");
    private final SellaRexPlugin app;

    public Shots(SellaRexPlugin app) { this.app = app; }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void damage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Projectile projectile)) return;
        String id = projectile.getPersistentDataContainer()
                .get(SHOOTER, PersistentDataType.STRING);
        // Projectiles without the tag are left alone.
        if (id == null) return;
        ActorRecord actor = app.records().find(id);
        Entity hit = event.getEntity();
        // A deleted actor or a protected NPC always blocks the hit. Monsters may be hit unless
        // attack-monsters is off; players only when attack-players is on and GuardBrain accepts
        // them.
        boolean allowed = actor != null && !Actors.protectedNpc(hit) && (hit instanceof Enemy
                && actor.flag("sentinel.attack-monsters", true)
                || hit instanceof Player player && (actor.flag("sentinel.attack-players", false)
                && GuardBrain.eligiblePlayer(player)));
        if (!allowed) { event.setCancelled(true); projectile.remove(); }
    }
}
