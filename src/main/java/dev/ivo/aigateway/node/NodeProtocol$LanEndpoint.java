/*
 * Holds one advertised LAN hub endpoint: a URL plus a certificate pin that may be null. Two
 * endpoints are equal only when both URLs and pins match.
 */
package dev.ivo.aigateway.node;

import java.util.Objects;

/** One advertised direct-LAN hub endpoint and its certificate pin. */
public final class NodeProtocol$LanEndpoint {
    public final String url;
    public final String certSha256;

    public NodeProtocol$LanEndpoint(String url, String certSha256) {
        this.url = url;
        this.certSha256 = certSha256;
    }

    @Override
    public boolean equals(Object o) {
        // Two null pins count as equal here. The url field must be non-null, because its equals is
        // called directly.
        return o instanceof NodeProtocol$LanEndpoint
                && url.equals(((NodeProtocol$LanEndpoint) o).url)
                && Objects.equals(certSha256, ((NodeProtocol$LanEndpoint) o).certSha256);
    }

    @Override
    public int hashCode() {
        // Hashing by URL alone stays consistent with equals, since equal endpoints always share a
        // URL.
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
