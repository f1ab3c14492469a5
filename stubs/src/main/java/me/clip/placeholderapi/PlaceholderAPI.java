// Stand-in for the PlaceholderAPI plug-in: fills %player_name% from the player.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {}
    public static String setPlaceholders(Player player, String text) { return text.replace("%player_name%", player.getName()); }
}
