/* The shapes PatternPlanner builds, and the plans it refuses. */
package mibedex.paper.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PatternPlannerTest {
    /**
     * All offsets in the tests are relative to this start at y 64.
     */
    private static final BlockPoint START = new BlockPoint(0, 64, 0);
    private final PatternPlanner planner = new PatternPlanner();

    /** Every position can be planned; only the given ones are of the start's kind. */
    private static PatternPlanner.BlockAccess ore(Set<BlockPoint> kind) {
        // sameKind is a set lookup that ignores the origin, and canPlan is true everywhere, so
        // only the set and the config limit a plan.
        return new PatternPlanner.BlockAccess() {
            @Override public boolean sameKind(BlockPoint point, BlockPoint origin) { return kind.contains(point); }
            @Override public boolean canPlan(BlockPoint point, BlockPoint origin) { return true; }
        };
    }

    private List<BlockPoint> plan(String id, Direction face, Direction facing, PlannerConfig config) {
        // With an empty set, no other position is of the start's kind, so strip, square and tunnel
        // shapes here come from the pattern and config alone.
        return planner.plan(id, START, face, facing, config, ore(Set.of()));
    }

    @Test
    void veinAndColumn() {
        final Set<BlockPoint> line = new HashSet<>();
        // A vertical line of 14 points, offsets -3..10, that is y 61 to 74.
        for (int y = -3; y <= 10; y++) line.add(START.offset(0, y, 0));
        // Nearest first, trimmed to maximumBlocks.
        final List<BlockPoint> vein = planner.plan("vein", START, null, null, new PlannerConfig(3, 64, 32, 3), ore(line));
        assertEquals(START, vein.get(0));
        // Up and down both lie at distance 1 and tie, so the set is compared instead of the order.
        assertEquals(Set.of(START, START.offset(0, 1, 0), START.offset(0, -1, 0)), Set.copyOf(vein));
        // The depth caps the expansions: one expansion reaches only the start's neighbours.
        assertEquals(3, planner.plan("vein", START, null, null, new PlannerConfig(64, 1, 32, 3), ore(line)).size());
        // Up first: a tall column fills the cap before anything below.
        final List<BlockPoint> column = planner.plan("column", START, null, null, new PlannerConfig(5, 64, 32, 3), ore(line));
        assertEquals(List.of(START, START.offset(0, 1, 0), START.offset(0, 2, 0), START.offset(0, 3, 0), START.offset(0, 4, 0)), column);
        // With a cap of 64 the column takes the whole line of 14, including the three points below
        // the start.
        assertEquals(14, planner.plan("column", START, null, null, new PlannerConfig(64, 64, 32, 3), ore(line)).size());
    }

    @Test
    void stripSquareAndTunnel() {
        // Tunnel length 3 facing north gives the start and the block under it at z 0, -1 and -2,
        // six points, front pair first.
        final List<BlockPoint> strip = plan("strip", null, Direction.NORTH, new PlannerConfig(64, 64, 3, 3));
        assertEquals(List.of(START, START.offset(0, -1, 0), START.offset(0, 0, -1), START.offset(0, -1, -1),
                START.offset(0, 0, -2), START.offset(0, -1, -2)), strip);

        final List<BlockPoint> floor = plan("square", Direction.UP, null, new PlannerConfig(64, 64, 32, 5));
        // Size 5 on the UP face gives 5 by 5 = 25 points, all in the start's horizontal plane.
        assertEquals(25, floor.size());
        assertTrue(floor.stream().allMatch(point -> point.y() == START.y()));
        // On the EAST face the square stands in the x = 0 plane, and its 3 by 3 = 9 points are
        // trimmed to the cap of 4.
        final List<BlockPoint> wall = plan("square", Direction.EAST, null, new PlannerConfig(4, 64, 32, 3));
        assertEquals(4, wall.size());
        assertTrue(wall.stream().allMatch(point -> point.x() == START.x()));

        // Whole slices of 9 fit the cap of 64: 7 of the 10.
        final List<BlockPoint> tunnel = plan("tunnel_3_3_10", null, Direction.SOUTH, new PlannerConfig(64, 64, 32, 3));
        assertEquals(63, tunnel.size());
        // Slices run from z 0 to 6 and each spans x -1..1, centred on the start.
        assertTrue(tunnel.stream().allMatch(point -> point.z() >= 0 && point.z() < 7 && Math.abs(point.x()) <= 1));
        // A length of -1 means tunnel-length.
        assertEquals(5, plan("tunnel_1_1_-1", null, Direction.WEST, new PlannerConfig(64, 64, 5, 3)).size());
    }

    @Test
    void refusedPlans() {
        final PlannerConfig config = new PlannerConfig(64, 64, 32, 3);
        // Each id is expected to plan nothing: an unknown name, a first part of 0 or 10, a last
        // part of 0 or -2, a letter, and only two parts.
        for (String id : List.of("spiral", "tunnel_0_1_5", "tunnel_10_1_5", "tunnel_1_1_0", "tunnel_1_1_-2", "tunnel_a_1_5", "tunnel_1_1")) {
            assertTrue(plan(id, Direction.UP, Direction.NORTH, config).isEmpty(), id);
        }
        // strip without a facing and square without a face each plan nothing.
        assertTrue(plan("strip", Direction.UP, null, config).isEmpty());
        assertTrue(plan("square", null, Direction.NORTH, config).isEmpty());
        // Every block is of the start's kind, but none may be planned, so even the start is left
        // out.
        final PatternPlanner.BlockAccess nothing = new PatternPlanner.BlockAccess() {
            @Override public boolean sameKind(BlockPoint point, BlockPoint origin) { return true; }
            @Override public boolean canPlan(BlockPoint point, BlockPoint origin) { return false; }
        };
        assertTrue(planner.plan("vein", START, Direction.UP, Direction.NORTH, config, nothing).isEmpty());
    }
}
