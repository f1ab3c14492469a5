// Stand-in for the server's inventories: a chest menu or a player's own inventory.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Every inventory here, chest menus included, is a PlayerInventory, whereas in Paper only a
 * player's own inventory implements that interface.
 */
final class Slots implements PlayerInventory {
    final String title;
    private final ItemStack[] items;
    private final InventoryHolder holder;

    Slots(int size, String title, InventoryHolder holder) { items = new ItemStack[size]; this.title = title; this.holder = holder; }

    public int getSize() { return items.length; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack item) { items[index] = item == null ? null : item.clone(); }
    public InventoryHolder getHolder() { return holder; }

    int firstEmpty() { for (int i = 0; i < items.length; i++) if (items[i] == null) return i; return -1; }

    /** Each filled slot with the name it shows. */
    String filled() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) continue;
            String name = items[i].getItemMeta().getDisplayName();
            shown.add(i + "=" + Host.plain(name.isEmpty() ? items[i].getType().name() : name));
        }
        return String.join(", ", shown);
    }
}
