// Stand-in for Paper's org.bukkit.entity.AbstractSkeleton.
package org.bukkit.entity;

public interface AbstractSkeleton extends Monster {}
