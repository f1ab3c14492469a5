// Stand-in for Paper's org.bukkit.inventory.EntityEquipment.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
}
