/*
 * Immutable block position. Points are equal by their three coordinates, so they serve as keys of
 * the planner's sets and of the plugin's fingerprint maps.
 */
package mibedex.paper.common;

public final class BlockPoint {
    private final int x;
    private final int y;
    private final int z;

    public BlockPoint(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int x() { return x; }

    public int y() { return y; }

    public int z() { return z; }

    /**
     * The sums are int additions, so they wrap past Integer.MAX_VALUE.
     */
    public BlockPoint offset(int dx, int dy, int dz) {
        return new BlockPoint(x + dx, y + dy, z + dz);
    }

    public BlockPoint offset(Direction direction) {
        return offset(direction, 1);
    }

    /**
     * Scales the unit step by distance, and a negative distance walks the opposite way; NORTH with
     * 2 from (0,64,0) gives (0,64,-2).
     */
    public BlockPoint offset(Direction direction, int distance) {
        return offset(direction.stepX() * distance, direction.stepY() * distance, direction.stepZ() * distance);
    }

    /**
     * No square root is taken; (0,64,0) to (1,66,0) gives 1 + 4 + 0 = 5.0.
     */
    public double distanceSquared(BlockPoint other) {
        final double dx = x - other.x;
        final double dy = y - other.y;
        final double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof BlockPoint)) return false;
        final BlockPoint point = (BlockPoint) other;
        return x == point.x && y == point.y && z == point.z;
    }

    @Override
    public int hashCode() {
        // Points that are equal hash alike; (1,2,3) gives (31 + 2) * 31 + 3 = 1026.
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
