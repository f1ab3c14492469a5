package dev.sellarex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/** A saved position by world name, so it survives while its world is not loaded. */
public record Spot(String world, double x, double y, double z, float yaw, float pitch) {
    public static Spot at(Location location) {
        return new Spot(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /** Null while the world is not loaded. */
    public Location resolve() {
        World loaded = Bukkit.getWorld(world);
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }

    /** Stores this spot as the actor's home. */
    public void write(ConfigurationSection document) { document.createSection("home", stored()); }

    /** The standing point on top of the block, centred on it. */
    public static Spot aboveBlock(String world, int x, int y, int z, float yaw) {
        return new Spot(world, x + 0.5D, y + 1D, z + 0.5D, yaw, 0F);
    }

    /** The centre of the route marker: the middle of the block, just above its floor. */
    public Spot marker() { return new Spot(world, Math.floor(x) + 0.5D, y + 0.1D, Math.floor(z) + 0.5D, 0F, 0F); }

    public boolean sameBlock(Spot other) {
        return world.equals(other.world) && Math.floor(x) == Math.floor(other.x)
                && Math.floor(y) == Math.floor(other.y) && Math.floor(z) == Math.floor(other.z);
    }

    /** The form stored in actors.yml: the home section, and each entry of a route list. */
    public Map<String, Object> stored() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("world", world);
        values.put("x", x);
        values.put("y", y);
        values.put("z", z);
        values.put("yaw", (double) yaw);
        values.put("pitch", (double) pitch);
        return values;
    }

    public static Spot stored(Map<?, ?> values) {
        return new Spot(String.valueOf(values.get("world")), number(values, "x"), number(values, "y"),
                number(values, "z"), (float) number(values, "yaw"), (float) number(values, "pitch"));
    }

    private static double number(Map<?, ?> values, String key) {
        return values.get(key) instanceof Number value ? value.doubleValue() : 0D;
    }
}
