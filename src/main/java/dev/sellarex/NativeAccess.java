/*
 * Reaches the server's internal mob object behind a Bukkit entity by calling getHandle
 * reflectively, then reads its fields and invokes its methods by name. Public methods are resolved
 * once per runtime class, name and parameter list and then cached, while fields are looked up
 * through the class chain on every access. The public operations cover goal removal, rotation,
 * aggression, item use, navigation and move control. Collision-shape helpers choose or check
 * target positions before anything is handed to move control. A missing method, field or class
 * surfaces as an IllegalStateException.
 */
package dev.sellarex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.util.BoundingBox;

/**
 * The smallest layer allowed to touch CraftBukkit: convert the public entity to
 * NMS and use its methods/fields by reflection. Missing reflection targets fail
 * loudly with an IllegalStateException.
 */
public final class NativeAccess {
    private NativeAccess() {}

    /**
     * Cache key made of the owner class, the method name and the parameter types; List.of gives
     * value equality for the argument array, which a raw array would not.
     */
    private record Signature(Class<?> owner, String name, List<Class<?>> arguments) {}

    /**
     * Shared across threads, so the concurrent map fills each entry once through computeIfAbsent.
     * A failed lookup throws out of the mapping function, so nothing is stored and the next call
     * tries again.
     */
    private static final Map<Signature, Method> METHODS = new ConcurrentHashMap<>();

    private static Method method(Class<?> owner, String name, Class<?>... arguments) {
        return METHODS.computeIfAbsent(new Signature(owner, name, List.of(arguments)), key -> {
            try {
                // getMethod sees only public methods, inherited ones included, so private or
                // protected targets are not found here.
                return owner.getMethod(name, arguments);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("SellaRex: unsupported 26.3 native method "
                        + owner.getName() + "." + name, e);
            }
        });
    }

    private static Object call(Object owner, String name, Class<?>[] arguments,
            Object... values) {
        try {
            // The lookup uses the runtime class of the receiver, so each concrete subclass gets
            // its own cache entry. Exceptions thrown inside the target arrive as
            // InvocationTargetException and are rethrown as IllegalStateException.
            return method(owner.getClass(), name, arguments).invoke(owner, values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SellaRex native call failed: " + name, e);
        }
    }

    private static Object call(Object owner, String name) {
        // Zero-argument form: an empty parameter list and no values.
        return call(owner, name, new Class<?>[0]);
    }

    private static Object handle(LivingEntity entity) {
        // getHandle is resolved on the entity's runtime class, and its result is the object that
        // every other operation here works on.
        return call(entity, "getHandle");
    }

    private static void activate(Object mob) {
        try {
            // getField finds only public fields, inherited ones included; the largest long value
            // is written into activatedTick.
            mob.getClass().getField("activatedTick").setLong(mob, Long.MAX_VALUE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("SellaRex activation failed", e);
        }
    }

    private static boolean hasFlag(Object flags, String name) {
        // Two kinds of flag container are handled. A Collection of enums is compared by constant
        // name. Anything else must offer hasElement and receives the Goal$Flag constant of that
        // name, and Enum.valueOf throws IllegalArgumentException if no such constant exists.
        if (flags instanceof Collection<?> values) {
            return values.stream().anyMatch(f -> ((Enum<?>) f).name().equals(name));
        }
        try {
            Class<?> flag = Class.forName("net.minecraft.world.entity.ai.goal.Goal$Flag");
            return (Boolean) call(flags, "hasElement", new Class<?>[] { Enum.class },
                    Enum.valueOf((Class<Enum>) flag.asSubclass(Enum.class), name));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) {
        Class<?> type = owner.getClass();
        // Walks from the runtime class up through every superclass so that private fields declared
        // higher up are found; the most derived declaration of the name wins.
        while (type != null) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("SellaRex native field missing: " + name);
    }

    /** Remove every goal whose work includes MOVE or LOOK, and every target goal. */
    public static void suppressGoals(Mob entity) {
        Object mob = handle(entity);
        activate(mob);
        Object goals = field(mob, "goalSelector");
        Object targets = field(mob, "targetSelector");
        // A goal is removed when its flags include MOVE or LOOK; goals with neither flag stay in
        // the selector.
        Predicate<Object> movement = goal -> {
            Object flags = call(goal, "getFlags");
            return hasFlag(flags, "MOVE") || hasFlag(flags, "LOOK");
        };
        call(goals, "removeAllGoals", new Class<?>[] { Predicate.class }, movement);
        // Every target goal is removed, whatever its flags.
        call(targets, "removeAllGoals", new Class<?>[] { Predicate.class },
                (Predicate<Object>) goal -> true);
    }

    public static void bodyYaw(LivingEntity entity, float yaw) {
        call(handle(entity), "setYBodyRot", new Class<?>[] { float.class }, yaw);
    }

    public static void aggressive(LivingEntity entity, boolean value) {
        call(handle(entity), "setAggressive", new Class<?>[] { boolean.class }, value);
    }

    public static boolean aggressive(LivingEntity entity) {
        return (Boolean) call(handle(entity), "isAggressive");
    }

    public static boolean hasActiveItem(LivingEntity entity) {
        return (Boolean) call(handle(entity), "isUsingItem");
    }

    public static float bodyYaw(LivingEntity entity) {
        // Read straight from the field rather than through a getter; the Number cast accepts the
        // boxed float that Field.get returns.
        return ((Number) field(handle(entity), "yBodyRot")).floatValue();
    }

    /** True when no available goal carries Goal.Flag.LOOK. */
    public static boolean noLookGoals(Mob entity) {
        Object selector = field(handle(entity), "goalSelector");
        // Each available entry wraps a goal that getGoal unwraps. The first LOOK flag ends the
        // scan with false, and an empty selector yields true.
        for (Object wrapped : (Collection<?>) call(selector, "getAvailableGoals")) {
            Object goal = call(wrapped, "getGoal");
            if (hasFlag(call(goal, "getFlags"), "LOOK")) return false;
        }
        return true;
    }

    public static void clearActiveItem(LivingEntity entity) {
        call(handle(entity), "stopUsingItem");
    }

    public static void useMainHand(LivingEntity entity) {
        try {
            Class<?> hand = Class.forName("net.minecraft.world.InteractionHand");
            // MAIN_HAND is looked up by name on the InteractionHand enum, which is loaded at call
            // time instead of being referenced statically.
            call(handle(entity), "startUsingItem",
                    new Class<?>[] { hand }, Enum.valueOf((Class<Enum>) hand.asSubclass(Enum.class), "MAIN_HAND"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean pathDone(Mob entity) {
        return (Boolean) call(call(handle(entity), "getNavigation"), "isDone");
    }

    public static void stopPath(Mob entity) {
        call(call(handle(entity), "getNavigation"), "stop");
    }

    public static boolean moveTo(Mob entity, Location target, double speed) {
        // Returns the navigation's own answer to whether a path was started; the coordinates are
        // passed exactly as in the Location, without snapping to blocks.
        return (Boolean) call(call(handle(entity), "getNavigation"), "moveTo",
                new Class<?>[] { double.class, double.class, double.class, double.class },
                target.getX(), target.getY(), target.getZ(), speed);
    }

    /**
     * Hand the target to the mob's move control when it lies within two blocks at
     * nearly the same height. The endpoint, the whole straight segment and the
     * surface beneath it must be clear.
     */
    public static boolean finishApproach(Mob entity, Location target, double speed) {
        Location here = entity.getLocation();
        // Cheap rejections come first: another world, more than two blocks away (4 is the squared
        // distance), or more than 0.2 blocks of height difference.
        if (here.getWorld() != target.getWorld()
                || here.distanceSquared(target) > 4D
                || Math.abs(here.getY() - target.getY()) > 0.2D) return false;
        // Twenty evenly spaced samples run from 1/20 of the segment to all of it, so the endpoint
        // itself is tested; a target 1.6 blocks east is checked every 0.08 blocks. Each sample
        // needs a collision-free hitbox and a non-passable block 0.15 below its feet.
        for (int step = 1; step <= 20; step++) {
            Location sample = here.clone().add(target.toVector()
                    .subtract(here.toVector()).multiply(step / 20D));
            if (collidesAt(entity, sample)
                    || sample.clone().subtract(0, .15D, 0).getBlock().isPassable()) return false;
        }
        // The position reaches move control, bypassing path search, only after every sample has
        // passed; any failed check returns false and changes nothing.
        call(call(handle(entity), "getMoveControl"), "setWantedPosition",
                new Class<?>[] { double.class, double.class, double.class, double.class },
                target.getX(), target.getY(), target.getZ(), speed);
        return true;
    }

    /** Translate home floor coordinates to the local walking floor. */
    public static Location walkingGoal(LivingEntity entity, Location saved) {
        // A missing point, or one in another world, is returned unchanged.
        if (saved == null || saved.getWorld() != entity.getWorld()) return saved;
        Location best = null;
        double nearest = Double.MAX_VALUE;
        // Scans four block layers, from one above the saved block to two below, top down. Because
        // only a strictly smaller difference replaces the best, the higher candidate wins a tie.
        for (int y = saved.getBlockY() + 1; y >= saved.getBlockY() - 2; y--) {
            // If the column's chunk is not loaded, the search gives up and returns the saved point
            // instead of loading the chunk.
            if (!saved.getWorld().isChunkLoaded(saved.getBlockX() >> 4, saved.getBlockZ() >> 4)) {
                return saved;
            }
            Block block = saved.getWorld().getBlockAt(saved.getBlockX(), y, saved.getBlockZ());
            // Liquids and any material whose name contains FIRE or MAGMA are never offered as
            // floor.
            if (block.isLiquid() || block.getType().name().contains("FIRE")
                    || block.getType().name().contains("MAGMA")) continue;
            for (BoundingBox box : block.getCollisionShape().getBoundingBoxes()) {
                // Each collision box gives a standing surface at y plus its top. Example: with
                // saved y 64.0, a bottom slab at 64 (top 64.5, difference 0.5) is found first,
                // then a full block at 63 (top 64.0, difference 0) replaces it. Surfaces more than
                // 1.01 away, or where the hitbox would collide, are skipped.
                double top = y + box.getMaxY();
                double difference = Math.abs(saved.getY() - top);
                if (difference > 1.01D || difference >= nearest) continue;
                Location point = saved.clone();
                point.setY(top);
                if (collidesAt(entity, point)) continue;
                nearest = difference;
                best = point;
            }
        }
        return best == null ? saved : best;
    }

    /** Conservative collision test using the public Bukkit collision shapes. */
    public static boolean collidesAt(LivingEntity entity, Location target) {
        // Another world always counts as a collision, so callers reject the point.
        if (entity.getWorld() != target.getWorld()) return true;
        Location here = entity.getLocation();
        // The current hitbox is moved by the offset to the target and shrunk by 0.001 on every
        // side, so merely touching a block face is not a hit.
        BoundingBox box = entity.getBoundingBox().clone().shift(
                target.getX() - here.getX(), target.getY() - here.getY(), target.getZ() - here.getZ())
                .expand(-0.001D);
        World world = target.getWorld();
        // Every block cell the box covers is visited; a box spanning x 10.2 to 10.8 visits only
        // column 10.
        for (int x = (int) Math.floor(box.getMinX()); x <= Math.floor(box.getMaxX()); x++)
        for (int y = (int) Math.floor(box.getMinY()); y <= Math.floor(box.getMaxY()); y++)
        for (int z = (int) Math.floor(box.getMinZ()); z <= Math.floor(box.getMaxZ()); z++) {
            // An unloaded chunk counts as blocked, which keeps the test conservative without
            // loading terrain.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) return true;
            for (BoundingBox shape : world.getBlockAt(x, y, z).getCollisionShape().getBoundingBoxes()) {
                // Collision shapes are relative to their block, so they are shifted by the block
                // coordinates before the overlap test.
                if (box.overlaps(shape.clone().shift(x, y, z))) return true;
            }
        }
        return false;
    }
}
