/*
 * Immutable CLIENT_HELLO message carrying the client's major version range, its maximum minor
 * version, the capability bits it requests and a build string.
 */
package mibedex.protocol;

public final class ClientHello implements ProtocolMessage {
    private final int minimumMajor;
    private final int maximumMajor;
    private final int maximumMinor;
    private final long requestedCapabilities;
    private final String clientBuild;

    public ClientHello(int minimumMajor, int maximumMajor, int maximumMinor,
                       long requestedCapabilities, String clientBuild) {
        this.minimumMajor = minimumMajor;
        this.maximumMajor = maximumMajor;
        this.maximumMinor = maximumMinor;
        this.requestedCapabilities = requestedCapabilities;
        // A null build becomes an empty string, so clientBuild never returns null.
        this.clientBuild = clientBuild == null ? "" : clientBuild;
    }

    @Override public MessageType type() { return MessageType.CLIENT_HELLO; }
    public int minimumMajor() { return minimumMajor; }
    public int maximumMajor() { return maximumMajor; }
    public int maximumMinor() { return maximumMinor; }
    public long requestedCapabilities() { return requestedCapabilities; }
    public String clientBuild() { return clientBuild; }
}
