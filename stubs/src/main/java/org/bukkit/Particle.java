// Stand-in for Paper's org.bukkit.Particle: particle kinds and the data type each needs.
package org.bukkit;

public enum Particle {
    FLAME, HEART, SMOKE, END_ROD, HAPPY_VILLAGER, CLOUD, ENCHANT, NOTE, PORTAL, WITCH,
    /**
     * BLOCK_MARKER takes a Material here, while Bukkit expects BlockData.
     */
    DUST(DustOptions.class), BLOCK_MARKER(Material.class);

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }
    public Class<?> getDataType() { return dataType; }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
    }
}
