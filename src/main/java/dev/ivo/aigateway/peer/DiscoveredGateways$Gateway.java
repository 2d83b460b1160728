package dev.ivo.aigateway.peer;

/** One discovered gateway as announced: name, host, port, version, certificate fingerprint and kind. */
public final class DiscoveredGateways$Gateway {
        public final String name;
        public final String host;
        public final int port;
        public final String version;
        public final String certSha256;
        public final String kind;
        /**
         * Host, port and certSha256 are what isKnown compares against the configured peers.
         */
        public DiscoveredGateways$Gateway(int port, String name, String host, String version, String certSha256, String kind) {
            this.name = name; this.host = host; this.port = port; this.version = version;
            this.certSha256 = certSha256; this.kind = kind;
        }
    }
