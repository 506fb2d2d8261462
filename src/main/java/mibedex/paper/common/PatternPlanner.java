/*
 * Turns a pattern identifier, a start block, the hit face and the player's facing into an ordered
 * list of positions to mine. plan validates its input and dispatches to one routine per shape.
 * Every routine asks BlockAccess.canPlan about each position relative to the start; vein and
 * column also require sameKind. All shapes stop at maximumBlocks. Unknown identifiers, a missing
 * direction or a start that fails canPlan yield an empty list rather than an error.
 */
package mibedex.paper.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Deterministic block selection. BlockAccess keeps the planner independent
 * of the platform's world and permission checks.
 */
public final class PatternPlanner {
    public interface BlockAccess {
        boolean sameKind(BlockPoint point, BlockPoint origin);

        boolean canPlan(BlockPoint point, BlockPoint origin);
    }

    public List<BlockPoint> plan(String patternId,
                                 final BlockPoint start,
                                 Direction hitFace,
                                 Direction facing,
                                 PlannerConfig config,
                                 BlockAccess access) {
        // Returns an empty immutable list, never null, when any argument is null or the start
        // itself fails canPlan.
        if (patternId == null || start == null || config == null || access == null
                || !access.canPlan(start, start)) {
            return Collections.emptyList();
        }
        if ("vein".equals(patternId)) return vein(start, config, access);
        if ("column".equals(patternId)) return column(start, config, access);
        if ("strip".equals(patternId)) return strip(start, facing, config, access);
        if ("square".equals(patternId)) return square(start, hitFace, config, access);
        // Any identifier beginning with tunnel_ reaches tunnel, which parses its own dimensions.
        if (patternId.startsWith("tunnel_")) {
            return tunnel(patternId, start, facing, config, access);
        }
        return Collections.emptyList();
    }

    private List<BlockPoint> vein(final BlockPoint start,
                                  PlannerConfig config,
                                  BlockAccess access) {
        // Best-first flood fill: each expansion takes the queued block nearest the start, so the
        // vein grows outward roughly as a sphere.
        PriorityQueue<BlockPoint> queue = new PriorityQueue<BlockPoint>(
                11, new Comparator<BlockPoint>() {
            @Override
            public int compare(BlockPoint first, BlockPoint second) {
                return Double.compare(first.distanceSquared(start), second.distanceSquared(start));
            }
        });
        Set<BlockPoint> visited = new HashSet<BlockPoint>();
        Set<BlockPoint> selected = new HashSet<BlockPoint>();
        queue.add(start);
        visited.add(start);
        selected.add(start);
        int inspected = 0;
        // maximumVeinDepth caps how many blocks are expanded, not how many are selected. One
        // expansion can add up to 26 neighbours, so the selection can exceed the depth and is
        // trimmed later.
        while (!queue.isEmpty() && inspected < config.maximumVeinDepth()) {
            BlockPoint point = queue.poll();
            inspected++;
            for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    BlockPoint next = point.offset(dx, dy, dz);
                    // visited also records rejected neighbours, so each position reaches
                    // BlockAccess at most once.
                    if (!visited.add(next)) continue;
                    // Both checks compare against the start rather than the current point, so the
                    // vein spreads only through blocks matching the original.
                    if (access.sameKind(next, start) && access.canPlan(next, start)) {
                        queue.add(next);
                        selected.add(next);
                    }
                }
        }
        // Sorting by distance places the start, at distance zero, first and keeps the nearest
        // blocks when limited trims to maximumBlocks.
        List<BlockPoint> result = new ArrayList<BlockPoint>(selected);
        Collections.sort(result, new Comparator<BlockPoint>() {
            @Override
            public int compare(BlockPoint first, BlockPoint second) {
                return Double.compare(first.distanceSquared(start), second.distanceSquared(start));
            }
        });
        return limited(result, config.maximumBlocks());
    }

    private List<BlockPoint> column(BlockPoint start, PlannerConfig config, BlockAccess access) {
        LinkedHashSet<BlockPoint> points = new LinkedHashSet<BlockPoint>();
        points.add(start);
        // The upward run is collected first, so a tall matching column can fill the whole cap
        // before any block below the start is taken.
        collectLine(points, start, Direction.UP, config.maximumBlocks(), access, true);
        collectLine(points, start, Direction.DOWN, config.maximumBlocks(), access, true);
        return new ArrayList<BlockPoint>(points);
    }

    private void collectLine(Set<BlockPoint> points,
                             BlockPoint start,
                             Direction direction,
                             int limit,
                             BlockAccess access,
                             boolean requireSameKind) {
        BlockPoint point = start;
        // The limit applies to the shared set, so it covers the start and any earlier run. The
        // walk stops at the first block that differs or fails canPlan and never bridges a gap.
        while (points.size() < limit) {
            point = point.offset(direction);
            if (requireSameKind && !access.sameKind(point, start)) break;
            if (!access.canPlan(point, start)) break;
            points.add(point);
        }
    }

    private List<BlockPoint> strip(BlockPoint start,
                                   Direction facing,
                                   PlannerConfig config,
                                   BlockAccess access) {
        if (facing == null) return Collections.emptyList();
        LinkedHashSet<BlockPoint> result = new LinkedHashSet<BlockPoint>();
        // Each step adds two blocks, hence half the cap. With maximumBlocks 64 and tunnelLength
        // 32, the strip runs 32 steps from the start: the start's row plus the row beneath, at
        // most 64 blocks.
        int length = Math.min(config.tunnelLength(), Math.max(1, config.maximumBlocks() / 2));
        for (int step = 0; step < length && result.size() < config.maximumBlocks(); step++) {
            BlockPoint top = start.offset(facing, step);
            addIfAllowed(result, top, start, config.maximumBlocks(), access);
            addIfAllowed(result, top.offset(Direction.DOWN), start, config.maximumBlocks(), access);
        }
        return new ArrayList<BlockPoint>(result);
    }

    private List<BlockPoint> square(BlockPoint start,
                                    Direction hitFace,
                                    PlannerConfig config,
                                    BlockAccess access) {
        // The square lies in the plane perpendicular to the hit face and, unlike vein and column,
        // does not require same-kind blocks.
        if (hitFace == null) return Collections.emptyList();
        Direction[] basis = planeFor(hitFace);
        // squareSize 5 gives radius 2, so offsets -2..2 on both axes form a 5x5 area centred on
        // the start; an even size rounds down, so 4 gives 3x3.
        int radius = (config.squareSize() - 1) / 2;
        LinkedHashSet<BlockPoint> result = new LinkedHashSet<BlockPoint>();
        for (int x = -radius; x <= radius && result.size() < config.maximumBlocks(); x++) {
            for (int y = -radius; y <= radius && result.size() < config.maximumBlocks(); y++) {
                BlockPoint point = start.offset(basis[0], x).offset(basis[1], y);
                addIfAllowed(result, point, start, config.maximumBlocks(), access);
            }
        }
        return new ArrayList<BlockPoint>(result);
    }

    private List<BlockPoint> tunnel(String id,
                                    BlockPoint start,
                                    Direction facing,
                                    PlannerConfig config,
                                    BlockAccess access) {
        if (facing == null) return Collections.emptyList();
        int[] dims = parseTunnel(id);
        if (dims == null) return Collections.emptyList();
        int width = dims[0];
        int height = dims[1];
        // A length of -1 in the identifier means the configured tunnelLength.
        int length = dims[2] > 0 ? dims[2] : config.tunnelLength();
        // Limits length so whole slices fit the cap. tunnel_3_3_10 with maximumBlocks 64 gives 64
        // / 9 = 7 slices. A cross-section larger than the cap still runs one partial slice.
        length = Math.min(length, Math.max(1, config.maximumBlocks() / (width * height)));
        Direction[] basis = planeFor(facing);
        // Centres the cross-section on the start. Division truncates toward zero, so width 3 spans
        // -1..1 while width 4 spans -1..2, one extra on the positive axis.
        int xStart = -(width - 1) / 2;
        int yStart = -(height - 1) / 2;
        LinkedHashSet<BlockPoint> result = new LinkedHashSet<BlockPoint>();
        for (int step = 0; step < length && result.size() < config.maximumBlocks(); step++) {
            BlockPoint slice = start.offset(facing, step);
            for (int x = 0; x < width && result.size() < config.maximumBlocks(); x++) {
                for (int y = 0; y < height && result.size() < config.maximumBlocks(); y++) {
                    BlockPoint point = slice.offset(basis[0], xStart + x)
                            .offset(basis[1], yStart + y);
                    addIfAllowed(result, point, start, config.maximumBlocks(), access);
                }
            }
        }
        return new ArrayList<BlockPoint>(result);
    }

    private static void addIfAllowed(Set<BlockPoint> points,
                                     BlockPoint point,
                                     BlockPoint origin,
                                     int maximum,
                                     BlockAccess access) {
        if (points.size() < maximum && access.canPlan(point, origin)) points.add(point);
    }

    /**
     * Picks two axes perpendicular to the direction. For horizontal directions the second axis is
     * UP, so tunnel height and square rows run vertically; any other constant throws
     * IllegalStateException.
     */
    private static Direction[] planeFor(Direction facing) {
        switch (facing) {
            case NORTH:
            case SOUTH:
                return new Direction[] {Direction.EAST, Direction.UP};
            case EAST:
            case WEST:
                return new Direction[] {Direction.NORTH, Direction.UP};
            case UP:
            case DOWN:
                return new Direction[] {Direction.EAST, Direction.NORTH};
            default:
                throw new IllegalStateException("Unknown direction " + facing);
        }
    }

    private static int[] parseTunnel(String id) {
        String[] parts = id.split("_");
        // Needs exactly four underscore-separated parts: tunnel_3_3_10 gives width 3, height 3,
        // length 10. Other shapes or non-numeric parts yield null.
        if (parts.length != 4) return null;
        try {
            int width = Integer.parseInt(parts[1]);
            int height = Integer.parseInt(parts[2]);
            int length = Integer.parseInt(parts[3]);
            // Width and height must be 1..9; length must be positive or exactly -1.
            if (width < 1 || width > 9 || height < 1 || height > 9
                    || length == 0 || length < -1) return null;
            return new int[] {width, height, length};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static List<BlockPoint> limited(List<BlockPoint> points, int limit) {
        // Returns the same list when it already fits, otherwise a copy of the first limit entries.
        return points.size() <= limit ? points : new ArrayList<BlockPoint>(points.subList(0, limit));
    }
}
