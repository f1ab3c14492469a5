// Stand-in for the server's one world, "world": solid stone below y 64, air above, every chunk loaded.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.bukkit.util.VoxelShape;

public final class Land implements World {
    private final Host host;
    private final Map<List<Integer>, Material> changed = new HashMap<>();

    Land(Host host) { this.host = host; }

    record Cell(Land world, int x, int y, int z) implements Block {
        public Material getType() { return world.type(x, y, z); }
        public World getWorld() { return world; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }
        public boolean isPassable() { return !getType().isSolid(); }
        public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
        public VoxelShape getCollisionShape() { return () -> getType().isSolid() ? List.of(new BoundingBox(0, 0, 0, 1, 1, 1)) : List.of(); }
    }

    Material type(int x, int y, int z) { return changed.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR); }
    boolean solid(int x, int y, int z) { return type(x, y, z).isSolid(); }
    void set(int x, int y, int z, Material type) { changed.put(List.of(x, y, z), type); }

    public String getName() { return "world"; }
    public Block getBlockAt(int x, int y, int z) { return new Cell(this, x, y, z); }
    /**
     * Every chunk counts as loaded here, whereas Bukkit reports only chunks actually in memory.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public List<Player> getPlayers() { return List.copyOf(host.players.values()); }
    public <T extends Entity> T spawn(Location location, Class<T> type) { return type.cast(host.spawn(type, location)); }

    /** Shown to the players within 32 blocks. */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Offsets and extra are ignored, and only particle and count reach the host, while Bukkit
        // uses them for spread and speed.
        for (Player player : getPlayers()) if (player.getLocation().distanceSquared(location) <= 1024) host.particles(player, particle, count);
    }

    /**
     * Bukkit plays the sound to nearby players at the given volume and pitch; this stub only
     * prints name and location.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { host.print("sound " + sound.name() + " at " + location); }

    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter) {
        RayTraceResult nearest = null;
        double best = Double.MAX_VALUE;
        for (Body body : host.bodies()) {
            // A null filter throws here, whereas Bukkit treats null as accepting every entity.
            if (!filter.test(body)) continue;
            RayTraceResult hit = body.getBoundingBox().expand(raySize).rayTrace(start.toVector(), direction.clone().normalize(), maxDistance);
            if (hit == null) continue;
            double distance = hit.getHitPosition().subtract(start.toVector()).length();
            if (distance < best) { best = distance; nearest = new RayTraceResult(hit.getHitPosition(), body); }
        }
        return nearest;
    }
}
