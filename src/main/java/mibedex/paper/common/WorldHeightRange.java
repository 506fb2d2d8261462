/*
 * With minimum -64 and maximum 320, y = -64 passes and y = 320 fails.
 */
package mibedex.paper.common;

/** Height check with an inclusive minimum and an exclusive maximum. */
final class WorldHeightRange {
    private WorldHeightRange() {
    }

    static boolean contains(int y, int minimumHeight, int maximumHeight) {
        return y >= minimumHeight && y < maximumHeight;
    }
}
