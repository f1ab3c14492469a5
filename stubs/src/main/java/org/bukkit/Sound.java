// Stand-in for Paper's org.bukkit.Sound, an interface of registry constants there too.
package org.bukkit;

public interface Sound {
    Sound ENTITY_SKELETON_SHOOT = () -> "ENTITY_SKELETON_SHOOT";

    String name();
}
