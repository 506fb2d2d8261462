/*
 * Immutable answer to a ClientHello: whether the client's version range was accepted, the agreed
 * version and capability bits, the largest frame the sender takes and its build text.
 */
package mibedex.protocol;

public final class ServerHello implements ProtocolMessage {
    private final boolean accepted;
    /**
     * Major and minor are 0 on a refusal built by ProtocolNegotiator.
     */
    private final int major;
    private final int minor;
    /**
     * From ProtocolNegotiator this is requested AND supported on acceptance and 0 on refusal.
     */
    private final long negotiatedCapabilities;
    private final int maximumFrameBytes;
    private final String endpointBuild;

    public ServerHello(boolean accepted, int major, int minor, long negotiatedCapabilities,
                       int maximumFrameBytes, String endpointBuild) {
        this.accepted = accepted;
        this.major = major;
        this.minor = minor;
        this.negotiatedCapabilities = negotiatedCapabilities;
        // ProtocolNegotiator copies the frame size in unchanged, whether the hello is accepted or
        // refused.
        this.maximumFrameBytes = maximumFrameBytes;
        // A null build becomes the empty string, so endpointBuild() never returns null.
        this.endpointBuild = endpointBuild == null ? "" : endpointBuild;
    }

    @Override public MessageType type() { return MessageType.SERVER_HELLO; }
    public boolean accepted() { return accepted; }
    public int major() { return major; }
    public int minor() { return minor; }
    public long negotiatedCapabilities() { return negotiatedCapabilities; }
    public int maximumFrameBytes() { return maximumFrameBytes; }
    public String endpointBuild() { return endpointBuild; }
}
