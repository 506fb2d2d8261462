package mibedex.protocol;

public final class ProtocolNegotiator {
    private ProtocolNegotiator() {
    }

    /**
     * Accepts when the client's major range includes the current major (a reversed range includes
     * nothing); the answer then carries the current version and the requested capabilities that
     * are also supported. A refusal carries no version and no capabilities. The frame size and
     * the build are copied into the answer either way.
     */
    public static ServerHello negotiate(ClientHello hello, long supportedCapabilities,
                                        int maximumFrameBytes, String endpointBuild) {
        if (hello.minimumMajor() > ProtocolFrame.CURRENT_MAJOR
                || hello.maximumMajor() < ProtocolFrame.CURRENT_MAJOR) {
            return new ServerHello(false, 0, 0, 0L, maximumFrameBytes, endpointBuild);
        }
        return new ServerHello(true, ProtocolFrame.CURRENT_MAJOR, ProtocolFrame.CURRENT_MINOR,
                hello.requestedCapabilities() & supportedCapabilities, maximumFrameBytes, endpointBuild);
    }
}
