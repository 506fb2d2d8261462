/*
 * Pairs one message with the protocol version it travels under; ProtocolCodec writes major and
 * minor as the first two header bytes and rebuilds a frame from them on decode.
 */
package mibedex.protocol;

public final class ProtocolFrame {
    /** Mibedex protocol v1. */
    public static final int CURRENT_MAJOR = 1;
    /**
     * Minor written by current(); decode accepts any minor.
     */
    public static final int CURRENT_MINOR = 0;

    private final int major;
    private final int minor;
    private final ProtocolMessage message;

    public ProtocolFrame(int major, int minor, ProtocolMessage message) {
        this.major = major;
        this.minor = minor;
        this.message = message;
    }

    /** Wraps the message in the current protocol version. */
    public static ProtocolFrame current(ProtocolMessage message) {
        return new ProtocolFrame(CURRENT_MAJOR, CURRENT_MINOR, message);
    }

    public int major() { return major; }
    public int minor() { return minor; }
    public ProtocolMessage message() { return message; }
}
