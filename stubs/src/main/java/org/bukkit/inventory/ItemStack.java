// Stand-in for Paper's org.bukkit.inventory.ItemStack: type, amount, name, lore and enchantments,
// stored in YAML through serialize and deserialize as Bukkit's configuration serialisation does.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * No equals or hashCode here, so two stacks compare by identity, unlike Bukkit.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Meta meta = new Meta();
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    private static final class Meta implements ItemMeta, Cloneable {
        private String name = "";
        private List<String> lore = List.of();
        public String getDisplayName() { return name; }
        public void setDisplayName(String name) { this.name = name == null ? "" : name; }
        public List<String> getLore() { return lore; }
        public void setLore(List<String> lore) { this.lore = lore == null ? List.of() : List.copyOf(lore); }
        @Override protected Meta clone() { try { return (Meta) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); } }
    }

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public ItemMeta getItemMeta() { return meta.clone(); }
    public boolean setItemMeta(ItemMeta changed) { meta = ((Meta) changed).clone(); return true; }
    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }
    public void addUnsafeEnchantment(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }

    /**
     * Unlike Bukkit, which writes a data version and nests name, lore and enchantments under a
     * separate meta entry, this layout is flat.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("type", type.name());
        if (amount != 1) values.put("amount", amount);
        if (!meta.name.isEmpty()) values.put("name", meta.name);
        if (!meta.lore.isEmpty()) values.put("lore", meta.lore);
        Map<String, Object> levels = new LinkedHashMap<>();
        enchantments.forEach((enchantment, level) -> levels.put(enchantment.getKey().getKey(), level));
        if (!levels.isEmpty()) values.put("enchants", levels);
        return values;
    }

    public static ItemStack deserialize(Map<String, Object> values) {
        ItemStack stack = new ItemStack(Material.valueOf((String) values.get("type")), values.get("amount") instanceof Integer n ? n : 1);
        stack.meta.setDisplayName((String) values.get("name"));
        if (values.get("lore") instanceof List<?> lore) stack.meta.setLore(lore.stream().map(String::valueOf).toList());
        if (values.get("enchants") instanceof Map<?, ?> levels)
            levels.forEach((key, level) -> stack.addUnsafeEnchantment(Enchantment.getByKey(NamespacedKey.minecraft((String) key)), (Integer) level));
        return stack;
    }

    @Override public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.clone();
        copy.enchantments = new LinkedHashMap<>(enchantments);
        return copy;
    }

    @Override public String toString() { return type + (amount == 1 ? "" : " x" + amount) + (meta.name.isEmpty() ? "" : " \"" + meta.name + "\"") + (enchantments.isEmpty() ? "" : " " + serialize().get("enchants")); }
}
