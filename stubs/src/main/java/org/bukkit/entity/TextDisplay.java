// Stand-in for Paper's org.bukkit.entity.TextDisplay.
package org.bukkit.entity;

public interface TextDisplay extends Display {
    void setText(String text);
}
