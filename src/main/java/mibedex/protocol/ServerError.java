package mibedex.protocol;

public final class ServerError implements ProtocolMessage {
    private final int code;
    private final int relatedType;
    private final boolean fatal;
    private final String message;

    /**
     * relatedType is the id of the message type that the error answers, or 0 for none. A fatal
     * error ends the session.
     */
    public ServerError(int code, int relatedType, boolean fatal, String message) {
        this.code = code;
        this.relatedType = relatedType;
        this.fatal = fatal;
        // A null text becomes the empty string, so message() never returns null.
        this.message = message == null ? "" : message;
    }

    @Override public MessageType type() { return MessageType.SERVER_ERROR; }
    public int code() { return code; }
    public int relatedType() { return relatedType; }
    public boolean fatal() { return fatal; }
    public String message() { return message; }
}
