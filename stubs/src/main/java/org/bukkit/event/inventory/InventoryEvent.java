// Stand-in for Paper's org.bukkit.event.inventory.InventoryEvent, with InventoryInteractEvent's
// clicker and cancel flag folded in.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event implements Cancellable {
    protected InventoryView transaction;
    private final HumanEntity who;
    private boolean cancelled;

    protected InventoryEvent(InventoryView view, HumanEntity who) { transaction = view; this.who = who; }
    public InventoryView getView() { return transaction; }
    public HumanEntity getWhoClicked() { return who; }
    public boolean isCancelled() { return cancelled; }
    /**
     * A plain flag here; Bukkit stores it as a denied event result.
     */
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
