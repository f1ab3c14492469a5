package dev.sellarex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/** One stored NPC: its id and its own section of actors.yml. A key never set reads as the caller's default. */
public final class ActorRecord {
    public final String id;
    public final ConfigurationSection document;

    public ActorRecord(String id, ConfigurationSection document) { this.id = id; this.document = document; }

    public String text(String key, String fallback) { return document.getString(key, fallback); }
    public int count(String key, int fallback) { return document.getInt(key, fallback); }
    public boolean flag(String key, boolean fallback) { return document.getBoolean(key, fallback); }
    public double number(String key, double fallback) { return document.getDouble(key, fallback); }
    /** A changeable copy: the menus edit it and store it back with put. */
    public List<String> lines(String key) { return new ArrayList<>(document.getStringList(key)); }
    public void put(String key, Object value) { document.set(key, value); }

    public ItemStack item(String key) {
        ItemStack stored = document.getItemStack(key);
        return empty(stored) ? null : stored.clone();
    }

    /** An empty stack or null removes the template. */
    public void item(String key, ItemStack stack) { document.set(key, empty(stack) ? null : stack.clone()); }

    public Spot home() { return Spot.stored(document.getConfigurationSection("home").getValues(false)); }
    public List<Spot> route() { return document.getMapList("route").stream().map(Spot::stored).toList(); }
    public void route(List<Spot> points) { document.set("route", points.stream().map(Spot::stored).toList()); }

    public String kind() { return text("type", "SKELETON").toUpperCase(Locale.ROOT); }
    public void model(String kind) { put("type", kind); }
    public String name() { return text("name", id); }
    /** Both kinds, skeleton and zombie, are guards. */
    public boolean guard() { return kind().equals("SKELETON") || kind().equals("ZOMBIE"); }

    public static boolean empty(ItemStack stack) { return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0; }
}
