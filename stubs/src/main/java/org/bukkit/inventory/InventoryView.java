// Stand-in for Paper's org.bukkit.inventory.InventoryView, an interface there too.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
}
