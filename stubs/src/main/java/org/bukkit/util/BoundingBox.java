// Stand-in for Paper's org.bukkit.util.BoundingBox: an axis-aligned box.
package org.bukkit.util;

public class BoundingBox implements Cloneable {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public BoundingBox shift(double x, double y, double z) { minX += x; maxX += x; minY += y; maxY += y; minZ += z; maxZ += z; return this; }
    /** Grows every side by the amount; a negative amount shrinks it. */
    public BoundingBox expand(double a) { minX -= a; minY -= a; minZ -= a; maxX += a; maxY += a; maxZ += a; return this; }
    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Where a ray from start along direction first enters this box within maxDistance, or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        double[] from = {start.getX(), start.getY(), start.getZ()}, along = {direction.getX(), direction.getY(), direction.getZ()};
        double[] low = {minX, minY, minZ}, high = {maxX, maxY, maxZ};
        double enter = 0D, leave = maxDistance;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(along[axis]) < 1e-9) {
                if (from[axis] < low[axis] || from[axis] > high[axis]) return null;
                continue;
            }
            double a = (low[axis] - from[axis]) / along[axis], b = (high[axis] - from[axis]) / along[axis];
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
            if (enter > leave) return null;
        }
        // No hit block face is reported, and a start inside the box yields the start itself;
        // Bukkit reports the face, gives the exit point from inside and rejects a zero direction.
        return new RayTraceResult(start.clone().add(direction.clone().multiply(enter)), null);
    }

    @Override public BoundingBox clone() { return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
}
