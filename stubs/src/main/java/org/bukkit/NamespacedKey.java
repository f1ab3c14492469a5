// Stand-in for Paper's org.bukkit.NamespacedKey: a namespace:key identifier.
package org.bukkit;

import java.util.Locale;

public final class NamespacedKey {
    private final String namespace, key;

    /**
     * Lowercases both parts; Bukkit instead rejects invalid characters, upper case included.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace.toLowerCase(Locale.ROOT); this.key = key.toLowerCase(Locale.ROOT); }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
