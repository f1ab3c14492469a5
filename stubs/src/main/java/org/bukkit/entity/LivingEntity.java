// Stand-in for Paper's org.bukkit.entity.LivingEntity.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.util.Vector;

public interface LivingEntity extends Entity {
    Location getEyeLocation();
    boolean hasLineOfSight(Entity other);
    EntityEquipment getEquipment();
    void damage(double amount, Entity source);
    void swingMainHand();
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity);
    void setCollidable(boolean collidable);
    void setRemoveWhenFarAway(boolean remove);
    boolean isInvisible();
}
