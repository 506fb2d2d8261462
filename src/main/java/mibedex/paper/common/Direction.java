/*
 * The six block directions with their unit step on Minecraft's axes: x grows to the east, y
 * upwards and z to the south.
 */
package mibedex.paper.common;

public enum Direction {
    UP(0, 1, 0),
    DOWN(0, -1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    EAST(1, 0, 0),
    WEST(-1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int stepX() { return stepX; }

    public int stepY() { return stepY; }

    public int stepZ() { return stepZ; }
}
