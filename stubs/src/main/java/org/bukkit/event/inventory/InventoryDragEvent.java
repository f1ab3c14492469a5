// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent {
    /**
     * Keeps no dragged slots or items.
     */
    public InventoryDragEvent(InventoryView view, HumanEntity who) { super(view, who); }
}
