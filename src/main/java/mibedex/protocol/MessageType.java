package mibedex.protocol;

public enum MessageType {
    CLIENT_HELLO(1),
    SERVER_HELLO(2),
    CONFIG_SNAPSHOT(3),
    CLIENT_STATE(4),
    SERVER_ERROR(5);

    private final int id;

    MessageType(int id) {
        this.id = id;
    }

    /** The id that goes on the wire and into ServerError's related type. */
    public int id() { return id; }

    /** The type with this id, or null when no type has it. */
    public static MessageType fromId(int id) {
        for (MessageType type : values()) if (type.id == id) return type;
        return null;
    }
}
