// Stand-in for the server's entities: the plain state behind Entity, LivingEntity, Player, Mob
// (Skeleton, Zombie), Arrow and TextDisplay, moved once per tick by the host.
package standin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public abstract class Body implements Entity {
    final Host host;
    final int id;
    UUID uuid = UUID.randomUUID();
    Location location;
    Vector velocity = new Vector(0, 0, 0);
    boolean dead, removed, invulnerable, nameVisible, gravity = true, silent, glowing, persistent = true;
    String customName;
    double width = 0.6, height = 1.8;
    private final Map<NamespacedKey, Object> tags = new HashMap<>();

    Body(Host host, Location location) { this.host = host; this.id = host.nextId(); this.location = location.clone(); }

    abstract String kind();
    /** Moves by the horizontal velocity unless blocks stand in the way. */
    void tick() {
        // Ignores vertical velocity and the gravity flag, so bodies never fall; the server applies
        // gravity and moves entities on all axes.
        Location next = location.clone().add(velocity.getX(), 0, velocity.getZ());
        BoundingBox box = getBoundingBox().shift(velocity.getX(), 0, velocity.getZ()).expand(-0.001);
        for (int x = (int) Math.floor(box.getMinX()); x <= Math.floor(box.getMaxX()); x++)
            for (int y = (int) Math.floor(box.getMinY()); y <= Math.floor(box.getMaxY()); y++)
                for (int z = (int) Math.floor(box.getMinZ()); z <= Math.floor(box.getMaxZ()); z++) if (land().solid(x, y, z)) return;
        location = next;
    }
    Land land() { return (Land) location.getWorld(); }
    String describe() { return id + " " + kind() + (customName == null ? "" : " \"" + Host.plain(customName) + "\"") + " " + location + " yaw=" + Math.round(location.getYaw()); }

    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public UUID getUniqueId() { return uuid; }
    public boolean isValid() { return !dead && !removed; }
    public boolean isDead() { return dead; }
    public void remove() { removed = true; }
    public boolean teleport(Location to) { location = to.clone(); return true; }
    public void setRotation(float yaw, float pitch) { location = new Location(location.getWorld(), location.getX(), location.getY(), location.getZ(), yaw, pitch); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean isOnGround() { return location.getY() == Math.floor(location.getY()) && land().solid(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()); }
    public double getHeight() { return height; }
    public BoundingBox getBoundingBox() { return new BoundingBox(location.getX() - width / 2, location.getY(), location.getZ() - width / 2, location.getX() + width / 2, location.getY() + height, location.getZ() + width / 2); }
    /**
     * Compares feet positions axis by axis; Bukkit instead returns entities whose boxes meet this
     * entity's box grown by x, y and z.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (Body other : host.bodies())
            if (other != this && Math.abs(other.location.getX() - location.getX()) <= x && Math.abs(other.location.getY() - location.getY()) <= y && Math.abs(other.location.getZ() - location.getZ()) <= z) near.add(other);
        return near;
    }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    /**
     * Does nothing here; on the server it sets the entity burning for that many ticks.
     */
    public void setFireTicks(int ticks) {}

    public PersistentDataContainer getPersistentDataContainer() {
        return new PersistentDataContainer() {
            public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { tags.put(key, value); }
            // Keeps values as given, skipping the type's primitive conversion; another class gives
            // null, where Paper's get throws IllegalArgumentException on a mismatched stored type.
            public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(tags.get(key)) ? type.getComplexType().cast(tags.get(key)) : null; }
            public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
        };
    }

    /** Health, equipment, sight and weapons. */
    public abstract static class Living extends Body implements LivingEntity {
        double health = 20;
        private final Map<EquipmentSlot, ItemStack> gear = new EnumMap<>(EquipmentSlot.class);

        Living(Host host, Location location) { super(host, location); }

        @Override String describe() {
            StringBuilder text = new StringBuilder(super.describe()).append(" health=").append(health);
            gear.forEach((slot, item) -> text.append(' ').append(slot.name().toLowerCase()).append('=').append(item));
            return text.toString();
        }

        public Location getEyeLocation() { return getLocation().add(0, height * 0.85, 0); }

        /** No solid block on the straight line between both eyes. */
        public boolean hasLineOfSight(Entity other) {
            // A non-living entity throws ClassCastException here, and blocks are checked at points
            // about 0.2 apart; Bukkit accepts any entity and ray traces block shapes.
            Vector from = getEyeLocation().toVector(), to = ((LivingEntity) other).getEyeLocation().toVector(), step = to.clone().subtract(from);
            int steps = (int) Math.ceil(step.length() / 0.2);
            step.multiply(1D / Math.max(1, steps));
            for (int i = 1; i < steps; i++) {
                from.add(step);
                if (land().solid((int) Math.floor(from.getX()), (int) Math.floor(from.getY()), (int) Math.floor(from.getZ()))) return false;
            }
            return true;
        }

        public EntityEquipment getEquipment() {
            return new EntityEquipment() {
                public ItemStack getItem(EquipmentSlot slot) { return gear.getOrDefault(slot, new ItemStack(Material.AIR)).clone(); }
                public void setItem(EquipmentSlot slot, ItemStack item) { if (item == null || item.getType() == Material.AIR) gear.remove(slot); else gear.put(slot, item.clone()); }
                public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
                public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
            };
        }

        /**
         * Takes the full amount with no armour, hurt cooldown or knockback, and always fires
         * EntityDamageByEntityEvent.
         */
        public void damage(double amount, Entity source) { host.hurt(this, source, amount); }
        public void swingMainHand() {}
        /**
         * Always spawns an arrow at the eyes, whatever class is asked for, so projectile.cast
         * throws ClassCastException for a class an arrow does not implement.
         */
        public <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector velocity) {
            Shot shot = new Shot(host, getEyeLocation(), this);
            shot.velocity = velocity.clone();
            host.add(shot);
            return projectile.cast(shot);
        }
        /**
         * Collision and far-away removal settings are ignored, and isInvisible below always gives
         * false.
         */
        public void setCollidable(boolean collidable) {}
        public void setRemoveWhenFarAway(boolean remove) {}
        public boolean isInvisible() { return false; }
    }

    /** A joined player: permissions, sneaking, inventory, an open menu and a cursor. */
    public static final class Person extends Living implements Player {
        final String name;
        final boolean op;
        boolean sneaking, online = true;
        final Map<String, Boolean> permissions = new HashMap<>();
        final Slots inventory = new Slots(36, "inventory", null), crafting;
        View view;
        ItemStack cursor;

        record View(Inventory top, Inventory bottom) implements InventoryView {
            public Inventory getTopInventory() { return top; }
            public Inventory getBottomInventory() { return bottom; }
        }

        Person(Host host, Location location, String name, boolean op) {
            super(host, location);
            this.name = name; this.op = op;
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
            crafting = new Slots(5, "crafting", null);
        }

        String kind() { return "PLAYER " + name; }
        public String getName() { return name; }
        public GameMode getGameMode() { return GameMode.SURVIVAL; }
        public PlayerInventory getInventory() { return inventory; }
        public InventoryView getOpenInventory() { return view == null ? new View(crafting, inventory) : view; }
        public InventoryView openInventory(Inventory menu) {
            if (view != null) closeInventory();
            view = new View(menu, inventory);
            host.print("menu " + name + " \"" + Host.plain(((Slots) menu).title) + "\": " + ((Slots) menu).filled());
            return view;
        }
        public void closeInventory() {
            if (view == null) return;
            host.print("close " + name + " \"" + Host.plain(((Slots) view.top).title) + "\"");
            view = null;
        }
        public boolean isOnline() { return online; }
        public boolean isSneaking() { return sneaking; }
        public boolean performCommand(String command) { return host.dispatch(this, command); }
        /**
         * Only adds count to a per-kind tally for the tick report; location, offsets, speed, data
         * and force are ignored.
         */
        public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force) { host.particles(this, particle, count); }
        public void sendMessage(String message) { host.print("[" + name + "] " + Host.plain(message)); }
        public boolean isOp() { return op; }
        public boolean hasPermission(String node) { return permissions.containsKey(node) ? permissions.get(node) : host.byDefault(node, op); }
        public boolean isPermissionSet(String node) { return permissions.containsKey(node); }
    }

    /** A Skeleton or Zombie: with AI on it follows its navigation or move control. */
    public abstract static class Creature extends Living implements Mob {
        final Handle handle = new Handle(this);
        boolean ai = true;

        Creature(Host host, Location location, double height) { super(host, location); this.height = height; }

        public Handle getHandle() { return handle; }
        public void setAI(boolean ai) { this.ai = ai; }
        /**
         * Fixed damage of 3 for zombies and 2 otherwise, ignoring attack attributes, difficulty
         * and held weapons.
         */
        public void attack(Entity target) { ((LivingEntity) target).damage(kind().equals("ZOMBIE") ? 3 : 2, this); }

        @Override void tick() {
            if (!ai) return;
            boolean exact = handle.moveControl.wanted != null;
            double[] goal = exact ? handle.moveControl.wanted : handle.navigation.target;
            if (goal == null) return;
            double dx = goal[0] - location.getX(), dz = goal[2] - location.getZ(), distance = Math.hypot(dx, dz), pace = 0.25 * goal[3];
            double x = goal[0], z = goal[2], y = goal[1];
            if (distance > pace) { x = location.getX() + dx / distance * pace; z = location.getZ() + dz / distance * pace; y = exact ? location.getY() + (goal[1] - location.getY()) * pace / distance : location.getY(); }
            if (!exact) {
                Double floor = floor(x, y, z);
                if (floor == null) { handle.navigation.target = null; return; }
                y = floor;
            }
            float yaw = distance > 1e-6 ? (float) Math.toDegrees(Math.atan2(-dx, dz)) : location.getYaw();
            location = new Location(location.getWorld(), x, y, z, yaw, location.getPitch());
            if (distance <= pace) { if (exact) handle.moveControl.wanted = null; else handle.navigation.target = null; }
        }

        /** The standing height at x/z, one step up or two down from y, or null for a wall. */
        private Double floor(double x, double y, double z) {
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            for (int delta : new int[] {0, 1, -1, -2}) {
                int by = (int) Math.floor(y) + delta;
                if (land().solid(bx, by - 1, bz) && !land().solid(bx, by, bz) && !land().solid(bx, by + 1, bz)) return (double) by;
            }
            return null;
        }
    }

    public static final class SkeletonMob extends Creature implements Skeleton {
        SkeletonMob(Host host, Location location) { super(host, location, 1.99); getEquipment().setItemInMainHand(new ItemStack(Material.BOW)); }
        String kind() { return "SKELETON"; }
    }

    public static final class ZombieMob extends Creature implements Zombie {
        ZombieMob(Host host, Location location) { super(host, location, 1.95); }
        String kind() { return "ZOMBIE"; }
        public void setBaby(boolean baby) { height = baby ? 0.975 : 1.95; width = baby ? 0.3 : 0.6; }
    }

    /** An arrow: flies along its velocity and hits the first living entity in its way. */
    public static final class Shot extends Body implements Arrow {
        private final Living shooter;
        private double damage = 2;

        Shot(Host host, Location location, Living shooter) { super(host, location); this.shooter = shooter; width = height = 0.5; }
        String kind() { return "ARROW"; }
        public void setPickupStatus(PickupStatus status) {}
        public void setDamage(double damage) { this.damage = damage; }
        public void setKnockbackStrength(int strength) {}
        public void setCritical(boolean critical) {}

        @Override void tick() {
            double length = velocity.length();
            if (length < 1e-6) return;
            var crossing = land().rayTraceEntities(location, velocity, length, 0, body -> body instanceof Living && body != shooter);
            // Deals the flat damage value; the server scales arrow damage by the arrow's speed.
            if (crossing != null) { remove(); host.hurt((Living) crossing.getHitEntity(), this, damage); return; }
            location.add(velocity);
            // Removed when it enters a solid block; on the server an arrow sticks in the block.
            if (land().solid(location.getBlockX(), location.getBlockY(), location.getBlockZ())) remove();
            velocity.multiply(0.99).add(new Vector(0, -0.05, 0));
        }
    }

    /** A text display: one hologram line. */
    public static final class Label extends Body implements TextDisplay {
        String text = "";

        Label(Host host, Location location) { super(host, location); height = 0.25; }
        String kind() { return "TEXT_DISPLAY"; }
        @Override String describe() { return super.describe() + " text=\"" + Host.plain(text) + "\""; }
        public void setText(String text) { this.text = text; }
    }
}
