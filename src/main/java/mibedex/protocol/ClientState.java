/*
 * Immutable CLIENT_STATE message reporting whether the client is active, which config revision it
 * holds and its pattern id; a null pattern becomes empty.
 */
package mibedex.protocol;

public final class ClientState implements ProtocolMessage {
    private final boolean active;
    private final long configRevision;
    private final String patternId;

    public ClientState(boolean active, long configRevision, String patternId) {
        this.active = active;
        this.configRevision = configRevision;
        this.patternId = patternId == null ? "" : patternId;
    }

    @Override public MessageType type() { return MessageType.CLIENT_STATE; }
    public boolean active() { return active; }
    public long configRevision() { return configRevision; }
    public String patternId() { return patternId; }
}
