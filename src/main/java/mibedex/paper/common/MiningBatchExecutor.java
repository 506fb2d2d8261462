/*
 * Breaks candidate blocks through an Adapter in list order, trying breakFast only after authorize
 * passes and counting only successful breaks. finish gets the cumulative total once, even for an
 * empty list.
 */
package mibedex.paper.common;

import java.util.List;

final class MiningBatchExecutor {
    /**
     * @return cumulative number of broken blocks, counting from alreadyBroken.
     */
    int execute(int alreadyBroken, List<BlockPoint> candidates, Adapter adapter) {
        int broken = alreadyBroken;
        for (BlockPoint point : candidates) {
            if (!adapter.authorize(point)) continue;
            if (adapter.breakFast(point)) broken++;
        }
        adapter.finish(broken);
        return broken;
    }

    interface Adapter {
        boolean authorize(BlockPoint point);

        boolean breakFast(BlockPoint point);

        void finish(int brokenCount);
    }
}
