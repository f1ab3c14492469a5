// Stand-in for Paper's org.bukkit.Material: the materials the plug-in and the stand-in world name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, GRASS_BLOCK, WATER, LAVA, FIRE, MAGMA_BLOCK, OAK_FENCE, COBBLESTONE_WALL, SHORT_GRASS,
    ANVIL, ARMOR_STAND, ARROW, BARRIER, BELL, BLAZE_POWDER, BOOK, BOW, CLOCK, COMPASS, DIAMOND_SWORD, EGG, ENDER_PEARL,
    FEATHER, GLOWSTONE_DUST, GRAY_STAINED_GLASS_PANE, IRON_AXE, IRON_BOOTS, IRON_CHESTPLATE, IRON_HELMET, IRON_LEGGINGS,
    IRON_SWORD, LEAD, LIGHT_BLUE_STAINED_GLASS_PANE, LIGHT_GRAY_STAINED_GLASS_PANE, LIME_BANNER, LIME_DYE, NAME_TAG,
    NOTE_BLOCK, OAK_SIGN, ORANGE_STAINED_GLASS_PANE, PAPER, PLAYER_HEAD, REDSTONE_TORCH, RED_BANNER, REPEATER, SHIELD,
    SKELETON_SKULL, SKELETON_SPAWN_EGG, SLIME_BALL, SPYGLASS, TNT, TRIDENT, TRIPWIRE_HOOK, WRITABLE_BOOK, ZOMBIE_HEAD,
    ZOMBIE_SPAWN_EGG;

    public boolean isSolid() {
        return switch (this) {
            case STONE, GRASS_BLOCK, MAGMA_BLOCK, OAK_FENCE, COBBLESTONE_WALL, ANVIL, BARRIER, NOTE_BLOCK, TNT -> true;
            default -> false;
        };
    }

    /**
     * Unlike Bukkit, spaces are not turned into underscores nor other non-word characters dropped,
     * so such names give null here.
     */
    public static Material matchMaterial(String name) {
        try { return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "")); }
        catch (IllegalArgumentException unknown) { return null; }
    }
}
