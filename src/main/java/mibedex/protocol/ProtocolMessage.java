package mibedex.protocol;

/** One message of the Mibedex protocol; its type decides the wire id and the field layout. */
public interface ProtocolMessage {
    MessageType type();
}
