/*
 * Defines capability bits packed into a long. supportsMining passes only when all four
 * REQUIRED_FOR_MINING bits are set, so STRUCTURED_ERRORS is optional.
 */
package mibedex.protocol;

public final class Capabilities {
    public static final long SERVER_AUTHORITATIVE_MINING = 1L << 0;
    public static final long CONFIG_SYNC = 1L << 1;
    public static final long PATTERN_SELECTION = 1L << 2;
    public static final long NATIVE_BREAK_AUTHORIZATION = 1L << 3;
    public static final long STRUCTURED_ERRORS = 1L << 4;
    public static final long REQUIRED_FOR_MINING =
            SERVER_AUTHORITATIVE_MINING | CONFIG_SYNC | PATTERN_SELECTION | NATIVE_BREAK_AUTHORIZATION;

    private Capabilities() {
    }

    public static boolean supportsMining(long capabilities) {
        // Example: 0b11111 passes, while 0b10111 lacks NATIVE_BREAK_AUTHORIZATION and fails.
        return (capabilities & REQUIRED_FOR_MINING) == REQUIRED_FOR_MINING;
    }
}
