package dev.ivo.aigateway.node;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Accepts every host name (kind 1): the peer's certificate is pinned instead. */
public final class HostnameAcceptor implements HostnameVerifier {
    public final byte classId;

    public HostnameAcceptor(byte classId) {
        this.classId = classId;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
