/* The shared protocol classes as the client mod calls them. */
package mibedex.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Exercises the codec, the negotiator and the capability checks directly, with no server.
 */
class ProtocolTest {
    private final ProtocolCodec codec = new ProtocolCodec();

    private ProtocolMessage roundTrip(ProtocolMessage message) throws ProtocolException {
        // A frame is encoded at the current version and decoded back, so the asserts below pin the
        // current version to 1.0 and check that the message type survives.
        final ProtocolFrame frame = codec.decode(codec.encode(ProtocolFrame.current(message)));
        assertEquals(1, frame.major());
        assertEquals(0, frame.minor());
        assertEquals(message.type(), frame.message().type());
        return frame.message();
    }

    @Test
    void everyMessageSurvivesARoundTrip() throws ProtocolException {
        // Negative numbers, Long.MIN_VALUE and a string with a character outside ASCII check that
        // signs and text are kept.
        final ClientHello clientHello = (ClientHello) roundTrip(new ClientHello(-1, 7, 3, Long.MIN_VALUE, "mod ✓"));
        assertEquals(List.of(-1, 7, 3, Long.MIN_VALUE, "mod ✓"), List.of(clientHello.minimumMajor(),
                clientHello.maximumMajor(), clientHello.maximumMinor(), clientHello.requestedCapabilities(), clientHello.clientBuild()));
        final ServerHello serverHello = (ServerHello) roundTrip(new ServerHello(true, 1, 2, 31L, 32000, "server"));
        assertEquals(List.of(true, 1, 2, 31L, 32000, "server"), List.of(serverHello.accepted(), serverHello.major(),
                serverHello.minor(), serverHello.negotiatedCapabilities(), serverHello.maximumFrameBytes(), serverHello.endpointBuild()));
        // A negative depth and an empty string inside the pattern list must survive unchanged.
        final ConfigSnapshot snapshot = (ConfigSnapshot) roundTrip(new ConfigSnapshot(9L, 0x105L, 64, -2, 32, 3, List.of("vein", "")));
        assertEquals(List.of(9L, 0x105L, 64, -2, 32, 3, List.of("vein", "")), List.of(snapshot.revision(), snapshot.ruleFlags(),
                snapshot.maximumBlocks(), snapshot.maximumVeinDepth(), snapshot.tunnelLength(), snapshot.squareSize(), snapshot.allowedPatterns()));
        final ClientState state = (ClientState) roundTrip(new ClientState(true, -5L, "tunnel_3_3_10"));
        assertEquals(List.of(true, -5L, "tunnel_3_3_10"), List.of(state.active(), state.configRevision(), state.patternId()));
        final ServerError error = (ServerError) roundTrip(new ServerError(4, 4, true, "fatal"));
        assertEquals(List.of(4, 4, true, "fatal"), List.of(error.code(), error.relatedType(), error.fatal(), error.message()));
    }

    @Test
    void malformedFramesAreRefused() throws ProtocolException {
        final byte[] state = codec.encode(ProtocolFrame.current(new ClientState(true, 1L, "vein")));
        final byte[] snapshot = codec.encode(ProtocolFrame.current(new ConfigSnapshot(1L, 1L, 1, 1, 1, 3, List.of())));
        // Each copy alters one byte of a valid frame, so any exception below comes from that
        // change alone.
        final byte[] wrongMajor = state.clone();
        wrongMajor[0] = 2;
        final byte[] unknownType = state.clone();
        unknownType[2] = 9;
        final byte[] badBoolean = state.clone();
        badBoolean[3] = 2;
        final byte[] longString = state.clone();
        longString[state.length - 6] = 1;
        final byte[] bigCount = snapshot.clone();
        bigCount[snapshot.length - 2] = (byte) 0xFF;
        final byte[] trailing = Arrays.copyOf(state, state.length + 1);
        // Also refused: no bytes at all, a frame one byte short, and one cut to two bytes; the
        // frame's bytes name any case that fails.
        for (byte[] frame : List.of(new byte[0], wrongMajor, unknownType, badBoolean, longString, bigCount, trailing,
                Arrays.copyOf(state, state.length - 1), Arrays.copyOf(state, 2))) {
            assertThrows(ProtocolException.class, () -> codec.decode(frame), Arrays.toString(frame));
        }
        // Null on either side gives a ProtocolException.
        assertThrows(ProtocolException.class, () -> codec.decode(null));
        assertThrows(ProtocolException.class, () -> codec.encode(null));
        // Limits are checked while encoding too: a 65536-character pattern and a major of 256 are
        // both refused.
        assertThrows(ProtocolException.class, () -> codec.encode(ProtocolFrame.current(new ClientState(true, 1L, "x".repeat(65536)))));
        assertThrows(ProtocolException.class, () -> codec.encode(new ProtocolFrame(256, 0, new ClientState(true, 1L, ""))));
        // Decoding and re-encoding a valid frame gives back the same bytes.
        assertArrayEquals(state, codec.encode(codec.decode(state)));
    }

    @Test
    void negotiationAndCapabilities() {
        // The client spans majors 0 to 2, so 1 is chosen; capabilities are intersected, 0b100101 &
        // 31 = 0b101.
        final ServerHello accepted = ProtocolNegotiator.negotiate(new ClientHello(0, 2, 5, 0b100101L, "mod"), 31L, 32000, "server");
        assertTrue(accepted.accepted());
        assertEquals(1, accepted.major());
        assertEquals(0b101L, accepted.negotiatedCapabilities());
        // Refused when the client's range 2..3 leaves out 1, or when its maximum 0 is below its
        // minimum 1.
        for (ClientHello hello : List.of(new ClientHello(2, 3, 0, 31L, "mod"), new ClientHello(1, 0, 0, 31L, "mod"))) {
            final ServerHello refused = ProtocolNegotiator.negotiate(hello, 31L, 32000, "server");
            assertFalse(refused.accepted());
            assertEquals(0L, refused.negotiatedCapabilities());
            // A refusal still reports the frame limit and build, but no capabilities.
            assertEquals(32000, refused.maximumFrameBytes());
            assertEquals("server", refused.endpointBuild());
        }
        // Extra bits such as 64 don't matter; clearing the PATTERN_SELECTION bit from 31 is enough
        // to fail.
        assertTrue(Capabilities.supportsMining(Capabilities.REQUIRED_FOR_MINING | 64L));
        assertFalse(Capabilities.supportsMining(31L & ~Capabilities.PATTERN_SELECTION));
    }
}
