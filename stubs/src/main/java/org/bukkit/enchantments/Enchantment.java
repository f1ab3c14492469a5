// Stand-in for Paper's org.bukkit.enchantments.Enchantment: keyed constants.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public abstract class Enchantment {
    private static final Map<NamespacedKey, Enchantment> KNOWN = new HashMap<>();
    public static final Enchantment POWER = known("power"), PUNCH = known("punch"), FLAME = known("flame"), SHARPNESS = known("sharpness");

    private static Enchantment known(String name) {
        NamespacedKey key = NamespacedKey.minecraft(name);
        Enchantment enchantment = new Enchantment() { @Override public NamespacedKey getKey() { return key; } };
        KNOWN.put(key, enchantment);
        return enchantment;
    }

    public abstract NamespacedKey getKey();
    /**
     * Knows only these four keys; any other key gives null.
     */
    public static Enchantment getByKey(NamespacedKey key) { return KNOWN.get(key); }
}
