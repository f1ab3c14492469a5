// Stand-in for Paper's org.bukkit.entity.Arrow.
package org.bukkit.entity;

public interface Arrow extends AbstractArrow {}
