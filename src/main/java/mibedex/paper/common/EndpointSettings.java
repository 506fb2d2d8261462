/*
 * Reads the endpoint's mining options from a Bukkit FileConfiguration, clamping each number to a
 * fixed range and filtering the pattern list against a fixed set of identifiers. load builds the
 * immutable instance. plannerConfig then passes the limits to the planner, allows answers pattern
 * checks, and snapshot packs everything into a revisioned ConfigSnapshot. Missing or out-of-range
 * keys never fail: they fall back to the default or the nearest bound.
 */
package mibedex.paper.common;

import mibedex.protocol.ConfigSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

final class EndpointSettings {
    /**
     * Only these identifiers survive load. Any other allowed-patterns entry is dropped, including
     * tunnel sizes the planner could parse.
     */
    private static final Set<String> KNOWN_PATTERNS = new HashSet<String>(Arrays.asList(
            "vein", "column", "strip", "tunnel_1_1_-1", "tunnel_3_3_10", "square"));

    final boolean enabled;
    final int maximumBlocks;
    final int maximumVeinDepth;
    final int tunnelLength;
    final int squareSize;
    final int breakDelayTicks;
    final double durabilityMultiplier;
    final boolean requireTool;
    final boolean respectHarvestLevel;
    /**
     * Holds the known configured patterns without duplicates, in first-listed order, and is never
     * empty.
     */
    final List<String> allowedPatterns;

    private EndpointSettings(boolean enabled,
                             int maximumBlocks,
                             int maximumVeinDepth,
                             int tunnelLength,
                             int squareSize,
                             int breakDelayTicks,
                             double durabilityMultiplier,
                             boolean requireTool,
                             boolean respectHarvestLevel,
                             List<String> allowedPatterns) {
        this.enabled = enabled;
        this.maximumBlocks = maximumBlocks;
        this.maximumVeinDepth = maximumVeinDepth;
        this.tunnelLength = tunnelLength;
        this.squareSize = squareSize;
        this.breakDelayTicks = breakDelayTicks;
        this.durabilityMultiplier = durabilityMultiplier;
        this.requireTool = requireTool;
        this.respectHarvestLevel = respectHarvestLevel;
        this.allowedPatterns = allowedPatterns;
    }

    static EndpointSettings load(FileConfiguration config) {
        // Clamped to 3..15, then an even value is stepped down, so 4 becomes 3 and 14 becomes 13;
        // an odd size gives the square a centre block.
        int square = bounded(config.getInt("square-size", 3), 3, 15);
        if ((square & 1) == 0) square--;

        LinkedHashSet<String> patterns = new LinkedHashSet<String>();
        for (String id : config.getStringList("allowed-patterns")) {
            if (KNOWN_PATTERNS.contains(id)) patterns.add(id);
        }
        // An empty list, or one with only unknown ids, falls back to vein so at least one pattern
        // stays allowed.
        if (patterns.isEmpty()) patterns.add("vein");

        // Each number is clamped: max-blocks-per-operation 0 becomes 1, 20000 becomes 10000, and
        // durability-multiplier 0 becomes 0.1.
        return new EndpointSettings(
                config.getBoolean("enabled", true),
                bounded(config.getInt("max-blocks-per-operation", 64), 1, 10_000),
                bounded(config.getInt("max-vein-depth", 64), 1, 65_535),
                bounded(config.getInt("tunnel-length", 32), 1, 65_535),
                square,
                bounded(config.getInt("break-delay-ticks", 0), 0, 20),
                bounded(config.getDouble("durability-multiplier", 1.0D), 0.1D, 10.0D),
                config.getBoolean("require-tool", false),
                config.getBoolean("respect-harvest-level", false),
                new ArrayList<String>(patterns));
    }

    boolean allows(String id) { return allowedPatterns.contains(id); }

    PlannerConfig plannerConfig() {
        return new PlannerConfig(maximumBlocks, maximumVeinDepth, tunnelLength, squareSize);
    }

    ConfigSnapshot snapshot(long revision) {
        // Flag bits: 1 = enabled, 2 = require tool, 4 = respect harvest level
        long flags = enabled ? ConfigSnapshot.ENABLED : 0L;
        // With enabled and respect-harvest-level on but no tool requirement, flags ends as 1 | 4 =
        // 5.
        if (requireTool) flags |= ConfigSnapshot.REQUIRE_TOOL;
        if (respectHarvestLevel) flags |= ConfigSnapshot.RESPECT_HARVEST_LEVEL;
        return new ConfigSnapshot(revision, flags, maximumBlocks, maximumVeinDepth,
                tunnelLength, squareSize, allowedPatterns);
    }

    /**
     * Inclusive clamp; if the bounds crossed, minimum would win.
     */
    private static int bounded(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double bounded(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
