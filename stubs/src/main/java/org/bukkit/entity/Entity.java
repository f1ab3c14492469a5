// Stand-in for Paper's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends PersistentDataHolder {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    boolean isValid();
    boolean isDead();
    void remove();
    boolean teleport(Location location);
    void setRotation(float yaw, float pitch);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isOnGround();
    double getHeight();
    BoundingBox getBoundingBox();
    List<Entity> getNearbyEntities(double x, double y, double z);
    void setCustomName(String name);
    void setCustomNameVisible(boolean visible);
    void setInvulnerable(boolean invulnerable);
    void setGravity(boolean gravity);
    void setSilent(boolean silent);
    void setGlowing(boolean glowing);
    void setPersistent(boolean persistent);
    void setFireTicks(int ticks);
}
