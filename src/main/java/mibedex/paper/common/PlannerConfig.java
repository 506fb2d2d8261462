/*
 * Immutable holder of the four limits PatternPlanner reads. The constructor stores values
 * unchecked; EndpointSettings.plannerConfig supplies clamped ones with an odd squareSize.
 */
package mibedex.paper.common;

public final class PlannerConfig {
    private final int maximumBlocks;
    private final int maximumVeinDepth;
    private final int tunnelLength;
    private final int squareSize;

    public PlannerConfig(int maximumBlocks,
                         int maximumVeinDepth,
                         int tunnelLength,
                         int squareSize) {
        this.maximumBlocks = maximumBlocks;
        this.maximumVeinDepth = maximumVeinDepth;
        this.tunnelLength = tunnelLength;
        this.squareSize = squareSize;
    }

    public int maximumBlocks() { return maximumBlocks; }

    public int maximumVeinDepth() { return maximumVeinDepth; }

    public int tunnelLength() { return tunnelLength; }

    public int squareSize() { return squareSize; }
}
