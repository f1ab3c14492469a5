// Stand-in for Paper's org.bukkit.persistence.PersistentDataType.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    /**
     * This STRING only reports its complex type, while Paper's also converts values to and from
     * the stored primitive.
     */
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
