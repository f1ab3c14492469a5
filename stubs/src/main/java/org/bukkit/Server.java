// Stand-in for Paper's org.bukkit.Server: what Bukkit's static calls reach.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Entity getEntity(UUID id);
    Player getPlayer(UUID id);
    World getWorld(String name);
    Inventory createInventory(InventoryHolder owner, int size, String title);
}
