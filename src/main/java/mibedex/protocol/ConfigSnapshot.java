/*
 * Immutable CONFIG_SNAPSHOT message holding a revision, rule flag bits, block and shape limits,
 * and the allowed pattern ids. isEnabled reads only the ENABLED bit of ruleFlags.
 */
package mibedex.protocol;

import java.util.Collections;
import java.util.List;

public final class ConfigSnapshot implements ProtocolMessage {
    public static final long ENABLED = 1L << 0;
    public static final long REQUIRE_TOOL = 1L << 1;
    public static final long RESPECT_HARVEST_LEVEL = 1L << 2;
    /**
     * Mask of the three rule bits defined here.
     */
    public static final long KNOWN_RULE_FLAGS = ENABLED | REQUIRE_TOOL | RESPECT_HARVEST_LEVEL;

    private final long revision;
    private final long ruleFlags;
    private final int maximumBlocks;
    private final int maximumVeinDepth;
    private final int tunnelLength;
    private final int squareSize;
    private final List<String> allowedPatterns;

    public ConfigSnapshot(long revision, long ruleFlags, int maximumBlocks, int maximumVeinDepth,
                          int tunnelLength, int squareSize, List<String> allowedPatterns) {
        this.revision = revision;
        this.ruleFlags = ruleFlags;
        this.maximumBlocks = maximumBlocks;
        this.maximumVeinDepth = maximumVeinDepth;
        this.tunnelLength = tunnelLength;
        this.squareSize = squareSize;
        List<String> patterns = allowedPatterns == null ? Collections.emptyList() : allowedPatterns;
        // A null list becomes empty, and otherwise the list is copied and wrapped, so later
        // changes to the caller's list don't show and callers can't modify it.
        this.allowedPatterns = Collections.unmodifiableList(new java.util.ArrayList<>(patterns));
    }

    @Override public MessageType type() { return MessageType.CONFIG_SNAPSHOT; }
    public long revision() { return revision; }
    public long ruleFlags() { return ruleFlags; }
    public int maximumBlocks() { return maximumBlocks; }
    public int maximumVeinDepth() { return maximumVeinDepth; }
    public int tunnelLength() { return tunnelLength; }
    public int squareSize() { return squareSize; }
    public List<String> allowedPatterns() { return allowedPatterns; }
    /**
     * Example: flags 0b110 give false even though the tool and harvest bits are set.
     */
    public boolean isEnabled() { return (ruleFlags & ENABLED) != 0L; }
}
