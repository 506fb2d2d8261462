package mibedex.protocol;

/** A frame that can't be decoded, or a message that can't be encoded. */
public final class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
