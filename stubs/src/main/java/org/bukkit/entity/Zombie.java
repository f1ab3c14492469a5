// Stand-in for Paper's org.bukkit.entity.Zombie.
package org.bukkit.entity;

public interface Zombie extends Monster {
    void setBaby(boolean baby);
}
