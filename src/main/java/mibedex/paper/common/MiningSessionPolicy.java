/*
 * Permits extra pattern mining only for a non-nested break on an enabled endpoint, with a present,
 * active session and an allowed pattern.
 */
package mibedex.paper.common;

final class MiningSessionPolicy {
    private MiningSessionPolicy() {
    }

    static boolean shouldStartAdditionalMining(boolean nestedBreak,
                                               boolean endpointEnabled,
                                               boolean sessionPresent,
                                               boolean sessionActive,
                                               boolean patternAllowed) {
        return !nestedBreak && endpointEnabled && sessionPresent && sessionActive && patternAllowed;
    }
}
