// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final boolean right, shift;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, HumanEntity who, int rawSlot, boolean right, boolean shift, ItemStack cursor) {
        super(view, who); this.rawSlot = rawSlot; this.right = right; this.shift = shift; this.cursor = cursor;
    }
    public int getRawSlot() { return rawSlot; }
    public boolean isRightClick() { return right; }
    public boolean isShiftClick() { return shift; }
    public ItemStack getCursor() { return cursor; }
    /** Raw slots count the top inventory first, then the bottom one. */
    public Inventory getClickedInventory() { int top = transaction.getTopInventory().getSize(); return rawSlot < top ? transaction.getTopInventory() : transaction.getBottomInventory(); }
    /**
     * Unlike Bukkit, a negative raw slot, such as a click outside the window, counts as the top
     * inventory here instead of giving null.
     */
    public ItemStack getCurrentItem() { int top = transaction.getTopInventory().getSize(); return getClickedInventory().getItem(rawSlot < top ? rawSlot : rawSlot - top); }
}
