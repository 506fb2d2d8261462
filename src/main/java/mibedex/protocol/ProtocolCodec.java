/*
 * Binary layout of one frame, numbers big-endian:
 *   header:         u8 major (1), u8 minor, u8 message type id (MessageType.id)
 *   ClientHello:    i32 minimumMajor, i32 maximumMajor, i32 maximumMinor,
 *                   i64 requestedCapabilities, str clientBuild
 *   ServerHello:    bool accepted, i32 major, i32 minor, i64 negotiatedCapabilities,
 *                   i32 maximumFrameBytes, str endpointBuild
 *   ConfigSnapshot: i64 revision, i64 ruleFlags, i32 maximumBlocks, i32 maximumVeinDepth,
 *                   i32 tunnelLength, i32 squareSize, u16 pattern count, then each pattern as str
 *   ClientState:    bool active, i64 configRevision, str patternId
 *   ServerError:    i32 code, i32 relatedType, bool fatal, str message
 * A bool is one byte, 0 or 1; a str is a u16 byte length followed by that many bytes of UTF-8.
 * Nothing may follow the last field.
 */
package mibedex.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no instance state: encode writes the fields of one message in the layout above and decode
 * reads them back. encode writes any version that fits a byte, while decode only accepts major 1.
 */
public final class ProtocolCodec {
    /**
     * The largest value of the u16 counts and lengths, 65535.
     */
    private static final int MAXIMUM_U16 = 0xFFFF;

    public byte[] encode(ProtocolFrame frame) throws ProtocolException {
        // Both the frame and its message must be present; a null string inside the message is
        // caught later by writeString.
        if (frame == null || frame.message() == null) throw new ProtocolException("No message to encode");
        // Major and minor each go out as one unsigned byte, so both must lie in 0..255, because
        // writeByte keeps only the low eight bits and would turn 256 into 0.
        if (frame.major() < 0 || frame.major() > 0xFF || frame.minor() < 0 || frame.minor() > 0xFF) {
            throw new ProtocolException("Version " + frame.major() + "." + frame.minor() + " does not fit");
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        final ProtocolMessage message = frame.message();
        try {
            out.writeByte(frame.major());
            out.writeByte(frame.minor());
            // The type byte comes from message.type(), and decode uses it to pick the field layout
            // it reads.
            out.writeByte(message.type().id());
            // Each branch writes its fields in exactly the order decode reads them, so swapping
            // two fields on one side breaks every frame of that type.
            if (message instanceof ClientHello hello) {
                out.writeInt(hello.minimumMajor());
                out.writeInt(hello.maximumMajor());
                out.writeInt(hello.maximumMinor());
                out.writeLong(hello.requestedCapabilities());
                writeString(out, hello.clientBuild());
            } else if (message instanceof ServerHello hello) {
                out.writeBoolean(hello.accepted());
                out.writeInt(hello.major());
                out.writeInt(hello.minor());
                out.writeLong(hello.negotiatedCapabilities());
                out.writeInt(hello.maximumFrameBytes());
                writeString(out, hello.endpointBuild());
            } else if (message instanceof ConfigSnapshot snapshot) {
                out.writeLong(snapshot.revision());
                out.writeLong(snapshot.ruleFlags());
                out.writeInt(snapshot.maximumBlocks());
                out.writeInt(snapshot.maximumVeinDepth());
                out.writeInt(snapshot.tunnelLength());
                out.writeInt(snapshot.squareSize());
                // The count goes out as a u16, so more than 65535 patterns can't be written, and
                // the exception abandons the bytes written so far.
                if (snapshot.allowedPatterns().size() > MAXIMUM_U16) throw new ProtocolException("Too many patterns");
                out.writeShort(snapshot.allowedPatterns().size());
                for (String pattern : snapshot.allowedPatterns()) writeString(out, pattern);
            } else if (message instanceof ClientState state) {
                out.writeBoolean(state.active());
                out.writeLong(state.configRevision());
                writeString(out, state.patternId());
            } else if (message instanceof ServerError error) {
                out.writeInt(error.code());
                out.writeInt(error.relatedType());
                out.writeBoolean(error.fatal());
                writeString(out, error.message());
            } else {
                // A ProtocolMessage class outside these five has no layout here.
                throw new ProtocolException("Unknown message class " + message.getClass().getName());
            }
        } catch (IOException impossible) {
            // A ByteArrayOutputStream never fails to write.
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    public ProtocolFrame decode(byte[] bytes) throws ProtocolException {
        // An empty array has no header; a short non-empty one fails on its first missing read
        // below and reports that the frame ends early.
        if (bytes == null || bytes.length == 0) throw new ProtocolException("Empty frame");
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            final int major = in.readUnsignedByte();
            final int minor = in.readUnsignedByte();
            // Only the major is checked; any minor 0..255 passes into the frame, so a frame
            // starting 1, 42 decodes with minor 42.
            if (major != ProtocolFrame.CURRENT_MAJOR) throw new ProtocolException("Unsupported major version " + major);
            final int typeId = in.readUnsignedByte();
            final MessageType type = MessageType.fromId(typeId);
            // Ids 0 and 6..255 name no type.
            if (type == null) throw new ProtocolException("Unknown message type " + typeId);
            // Java evaluates constructor arguments left to right, so each read takes the next
            // field in wire order.
            final ProtocolMessage message = switch (type) {
                case CLIENT_HELLO -> new ClientHello(in.readInt(), in.readInt(), in.readInt(), in.readLong(),
                        readString(in));
                case SERVER_HELLO -> new ServerHello(readBoolean(in), in.readInt(), in.readInt(), in.readLong(),
                        in.readInt(), readString(in));
                case CONFIG_SNAPSHOT -> new ConfigSnapshot(in.readLong(), in.readLong(), in.readInt(), in.readInt(),
                        in.readInt(), in.readInt(), readStrings(in));
                case CLIENT_STATE -> new ClientState(readBoolean(in), in.readLong(), readString(in));
                case SERVER_ERROR -> new ServerError(in.readInt(), in.readInt(), readBoolean(in), readString(in));
            };
            // Trailing bytes make the frame fail even when the message decoded fully; on a
            // byte-array stream, available() is exactly the count of unread bytes.
            if (in.available() > 0) throw new ProtocolException(in.available() + " bytes after the message");
            return new ProtocolFrame(major, minor, message);
        } catch (IOException early) {
            // The EOFException thrown by a DataInputStream read that runs past the end lands here.
            throw new ProtocolException("Frame ends early");
        }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException, ProtocolException {
        if (value == null) throw new ProtocolException("Null string");
        // The limit counts UTF-8 bytes, not chars: 30000 characters of three bytes each make 90000
        // bytes and are refused.
        final byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > MAXIMUM_U16) throw new ProtocolException("String of " + utf8.length + " bytes is too long");
        // After the check the length fits the 16 bits that writeShort keeps.
        out.writeShort(utf8.length);
        out.write(utf8);
    }

    private static String readString(DataInputStream in) throws IOException, ProtocolException {
        // readUnsignedShort gives 0..65535, so the length is never negative.
        final int length = in.readUnsignedShort();
        // A length beyond the remaining bytes fails before the buffer is allocated, and a cut-off
        // string reports this message instead of the early-end one.
        if (length > in.available()) throw new ProtocolException("String length " + length + " exceeds the frame");
        final byte[] utf8 = new byte[length];
        in.readFully(utf8);
        // Malformed UTF-8 doesn't throw here, because this String constructor replaces bad
        // sequences.
        return new String(utf8, StandardCharsets.UTF_8);
    }

    private static List<String> readStrings(DataInputStream in) throws IOException, ProtocolException {
        final int count = in.readUnsignedShort();
        // Each string takes at least its two length bytes.
        if (count * 2L > in.available()) throw new ProtocolException("Pattern count " + count + " exceeds the frame");
        // By this point count is at most half the remaining bytes, which bounds the list's initial
        // capacity.
        final List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) values.add(readString(in));
        return values;
    }

    private static boolean readBoolean(DataInputStream in) throws IOException, ProtocolException {
        final int value = in.readUnsignedByte();
        // Any byte other than 0 or 1 fails rather than counting as true.
        if (value > 1) throw new ProtocolException("Boolean byte " + value);
        return value == 1;
    }
}
