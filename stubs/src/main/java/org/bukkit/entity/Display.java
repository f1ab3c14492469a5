// Stand-in for Paper's org.bukkit.entity.Display.
package org.bukkit.entity;

public interface Display extends Entity {}
