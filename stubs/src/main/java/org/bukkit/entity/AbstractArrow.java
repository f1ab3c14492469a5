// Stand-in for Paper's org.bukkit.entity.AbstractArrow.
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    void setPickupStatus(PickupStatus status);
    void setDamage(double damage);
    void setKnockbackStrength(int strength);
    void setCritical(boolean critical);
}
