/*
 * Steers one living entity toward a target over walkable ground cells. When the target moves more
 * than one block, or 30 ticks have passed, move replans with a bounded A* search. It then walks
 * the stored path by setting horizontal velocity toward the next cell, with a jump impulse for
 * step-ups. floor and clear decide which cells can be stood on: no liquid or fire, no fence, wall,
 * magma or campfire floor. plan joins cells through four horizontal neighbours, allowing one block
 * up or two down. The path, index, last destination and replan tick live in the instance, so each
 * entity needs its own.
 */
package dev.sellarex;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * Danger-free ground pathfinding. It uses only real block geometry and
 * also checks the cell directly below a step or short drop before any
 * model enters it.
 */
public final class ModelNavigation {

    /**
     * Block coordinates of a cell that can be stood on, where y is the feet block. at centres it
     * on the block in x and z and keeps y. distance is the Manhattan distance; for example
     * (0,64,0) to (3,65,-2) gives 3+1+2 = 6.
     */
    private record Cell(int x, int y, int z) {
        Location at(World world) {
            return new Location(world, x + 0.5D, y, z + 0.5D);
        }
        double distance(Cell other) {
            return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
        }
    }

    /**
     * Cells still to walk, excluding the start cell; index is the first cell not yet reached.
     */
    private List<Cell> path = List.of();
    private int index;
    /**
     * Target of the last plan, kept to detect a moved target; null forces a replan on the next
     * move.
     */
    private Location destination;
    /**
     * Caller tick at or after which move replans even if the target has not moved.
     */
    private long nextPlan;
    /**
     * Status text written by move.
     */
    public String diagnostic = "";

    /**
     * Dropping path and destination makes the next move replan. Vertical velocity is kept so a
     * falling entity still falls.
     */
    public void stop(LivingEntity entity) {
        path = List.of();
        destination = null;
        index = 0;
        Vector velocity = entity.getVelocity();
        entity.setVelocity(new Vector(0D, velocity.getY(), 0D));
    }

    /**
     * A cell is clear when its feet and head blocks are both passable and not liquid. The height
     * bounds make sure the block below and the head block lie inside the world. Unloaded chunks (x
     * >> 4 gives the chunk, e.g. x = -1 gives -1) count as blocked, so no blocks there are read.
     */
    private boolean clear(World world, int x, int y, int z) {
        if (y < world.getMinHeight() + 1 || y + 1 >= world.getMaxHeight()
                || !world.isChunkLoaded(x >> 4, z >> 4)) {
            return false;
        }
        return world.getBlockAt(x, y, z).isPassable()
                && !world.getBlockAt(x, y, z).isLiquid()
                && world.getBlockAt(x, y + 1, z).isPassable()
                && !world.getBlockAt(x, y + 1, z).isLiquid();
    }

    /**
     * Returns the first clear height of y, y+1, y-1, y-2 that stands on a solid floor, or null if
     * none does. Level ground is preferred over a step. Floors are filtered by substrings of the
     * material name, and the feet block must not have FIRE in its name.
     */
    private Cell floor(World world, int x, int y, int z) {
        // Same level, one step up, and a bounded fall of up to two blocks.
        for (int delta : new int[]{0, 1, -1, -2}) {
            int height = y + delta;
            if (!clear(world, x, height, z)) continue;
            Block below = world.getBlockAt(x, height - 1, z);
            String material = below.getType().name();
            if (below.getType().isSolid()
                    && !material.contains("FENCE")
                    && !material.endsWith("WALL")
                    && !material.contains("MAGMA")
                    && !material.contains("CAMPFIRE")
                    && !world.getBlockAt(x, height, z).getType().name().contains("FIRE")) {
                return new Cell(x, height, z);
            }
        }
        return null;
    }

    /**
     * A* over floor cells, where a step costs 1 plus 0.5 per block of height change and the score
     * adds the Manhattan distance to the goal. If the goal is not reached within the limits, it
     * returns the path to the visited cell closest to the goal, so the entity still comes nearer.
     * An empty list means no cell closer than the start was found.
     */
    private List<Cell> plan(World world, Cell start, Cell goal) {
        record Visit(Cell cell, double score) {}
        Map<Cell, Double> costs = new HashMap<>();
        Map<Cell, Cell> previous = new HashMap<>();
        PriorityQueue<Visit> queue = new PriorityQueue<>(Comparator.comparingDouble(Visit::score));
        costs.put(start, 0D);
        queue.add(new Visit(start, start.distance(goal)));
        Cell best = start;
        Set<Cell> closed = new HashSet<>();
        // 2048 expanded cells bound the block lookups of one call.
        while (!queue.isEmpty() && closed.size() < 2048) {
            Cell current = queue.remove().cell();
            // The queue can hold older, worse entries for one cell; only the first pop of each
            // cell is expanded.
            if (!closed.add(current)) continue;
            if (current.distance(goal) < best.distance(goal)) best = current;
            if (current.equals(goal)) {
                best = current;
                break;
            }
            for (int[] offset : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                Cell next = floor(world, current.x + offset[0], current.y, current.z + offset[1]);
                // Neighbours are confined to 24 blocks from the start on x and z.
                if (next == null
                        || Math.abs(next.x - start.x) > 24
                        || Math.abs(next.z - start.z) > 24
                        || closed.contains(next)) {
                    continue;
                }
                // A step up needs the two blocks above the current cell free, so the head clears
                // the climb.
                if (next.y > current.y && !clear(world, current.x, current.y + 1, current.z)) continue;
                // A drop needs the neighbour column clear at the current height, so the model can
                // walk over the edge before it falls.
                if (next.y < current.y && !clear(world, next.x, current.y, next.z)) continue;
                // Example: a level step adds 1, a step up adds 1.5 and a two-block drop adds 2.
                double cost = costs.get(current) + 1D + Math.abs(next.y - current.y) * 0.5D;
                // A cell's link and cost are only replaced by a strictly cheaper route.
                if (cost >= costs.getOrDefault(next, Double.MAX_VALUE)) continue;
                previous.put(next, current);
                costs.put(next, cost);
                queue.add(new Visit(next, cost + next.distance(goal)));
            }
        }
        LinkedList<Cell> result = new LinkedList<>();
        Cell cell = best;
        // Follows the previous links back from best. The start cell itself is not added, so the
        // first cell is the first step.
        while (!cell.equals(start)) {
            Cell before = previous.get(cell);
            if (before == null) return List.of();
            result.addFirst(cell);
            cell = before;
        }
        return result;
    }

    /**
     * Replans when there is no destination, the world changed, the target moved more than one
     * block (squared distance above 1), or tick reached nextPlan. It then skips cells already
     * reached and steers toward the next one, once per call.
     */
    public void move(LivingEntity entity, Location target, double speed, long tick) {
        Location here = entity.getLocation();
        World world = entity.getWorld();
        if (target.getWorld() != world) {
            stop(entity);
            return;
        }
        boolean changed = destination == null || destination.getWorld() != world
                || destination.distanceSquared(target) > 1D;
        if (changed || tick >= nextPlan) {
            // Both ends are snapped with floor; an entity more than two blocks above ground, or a
            // target with no floor nearby, gives an empty path.
            Cell start = floor(world, here.getBlockX(), here.getBlockY(), here.getBlockZ());
            Cell goal = floor(world, target.getBlockX(), target.getBlockY(), target.getBlockZ());
            path = start == null || goal == null ? List.of() : plan(world, start, goal);
            index = 0;
            // A copy is stored so that later changes to the caller's Location do not affect the
            // change check.
            destination = target.clone();
            nextPlan = tick + 30;
        }
        while (index < path.size()) {
            Cell next = path.get(index);
            Location point = next.at(world);
            // A cell counts as reached within 0.6 blocks vertically and 0.25 blocks horizontally
            // of its centre.
            if (Math.abs(point.getY() - here.getY()) < 0.6D
                    && Math.hypot(point.getX() - here.getX(), point.getZ() - here.getZ()) < 0.25D) {
                index++;
                continue;
            }
            // Blocks may have changed since planning. Stopping clears destination, which forces a
            // fresh plan on the next call.
            if (!clear(world, next.x, next.y, next.z)) {
                stop(entity);
                return;
            }
            Vector delta = point.toVector().subtract(here.toVector());
            double distance = Math.hypot(delta.getX(), delta.getZ());
            // Horizontal speed is at most 0.2 × speed per call, and at most half the remaining
            // distance. For example, speed 1 at 0.3 blocks away gives 0.15.
            double step = Math.min(0.20D * speed, distance / 2D);
            double vertical = entity.getVelocity().getY();
            // 0.42 is a jump impulse, given only on the ground when the next cell is more than 0.4
            // above the feet; otherwise the current vertical velocity is kept.
            if (next.y > here.getY() + 0.4D && entity.isOnGround()) vertical = 0.42D;
            // Near zero distance is skipped so the direction is never divided by about zero.
            if (distance > 0.01D) {
                // Yaw from atan2(-dx, dz): moving toward +x (dx=1, dz=0) gives -90 degrees, and
                // moving toward +z gives 0.
                entity.setRotation(
                        (float) Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ())),
                        0F);
                entity.setVelocity(new Vector(
                        delta.getX() / distance * step,
                        vertical,
                        delta.getZ() / distance * step));
            }
            diagnostic = "Laufweg / path " + index + "/" + path.size();
            return;
        }
        // With no cell left, or an empty path, only horizontal motion is halted.
        Vector velocity = entity.getVelocity();
        entity.setVelocity(new Vector(0D, velocity.getY(), 0D));
        diagnostic = "Kein weiterer begehbarer Schritt / no further walkable step";
    }
}
