// Stand-in for Paper's org.bukkit.entity.Mob.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    void setAI(boolean ai);
    void attack(Entity target);
}
