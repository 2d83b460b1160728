/*
 * Sends blocking HTTPS requests to peers and accepts a server only when the SHA-256 of its leaf
 * certificate equals the peer's pinned fingerprint. send opens the connection through the
 * replaceable opener, installs the socket factory that factory builds and caches per fingerprint,
 * adds the bearer token and the caller's headers, writes any body and reads the answer into a
 * PeerAnswer. The shared cache is a concurrent map; two threads that miss it together each build a
 * factory and the later put is kept.
 */
package dev.ivo.aigateway.peer;

import dev.ivo.aigateway.Fail;
import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.node.HostnameAcceptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTPS client for calls to peers. Each peer is pinned to its certificate fingerprint
 * via a trust manager that accepts exactly that certificate, and every request carries the
 * peer's bearer token.
 *
 * <p>{@code send} blocks.
 */
public final class HttpsPeerTransport {
  /**
   * Keyed by fingerprint rather than by peer, so peers with the same certificate share one
   * factory.
   */
  public final ConcurrentHashMap<String, SSLSocketFactory> factories = new ConcurrentHashMap<String, SSLSocketFactory>();

  /** Default: opens the URL on the real network. */
  public static final HttpsPeerTransport$Opener DEFAULT = new HttpsPeerTransport$Opener() {
    @Override public URLConnection open(URL url) throws IOException { return url.openConnection(); }
  };
  /**
   * Volatile, so a replaced opener is seen by threads already calling send.
   */
  public volatile HttpsPeerTransport$Opener opener = DEFAULT;

  /**
   * 8 << 20 = 8 × 1,048,576 = 8,388,608 bytes.
   */
  private static final int MAX_RESPONSE = 8 << 20; // 8 MB

  public final SSLSocketFactory factory(Peer peer) throws IOException {
    SSLSocketFactory cached = factories.get(peer.certSha256);
    if (cached != null) return cached;
    try {
      final String pinned = peer.certSha256;
      SSLContext ctx = SSLContext.getInstance("TLS");
      // Only trust managers are given; key managers and the random source are left to the
      // provider's defaults.
      ctx.init(null, new TrustManager[] { new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          throw new CertificateException("no client certificates");
        }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
          if (chain == null || chain.length == 0) throw new CertificateException("peer sent no certificate");
          // Only chain[0], the server's own certificate, is hashed; no issuer or expiry check is
          // made, and equals is case-sensitive.
          if (!Helpers.sha256Hex(chain[0].getEncoded()).equals(pinned))
            throw new CertificateException("peer certificate does not match the pinned certSha256");
        }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      } }, null);
      SSLSocketFactory factory = ctx.getSocketFactory();
      factories.put(pinned, factory);
      return factory;
    } catch (GeneralSecurityException e) {
      throw new IOException("TLS setup failed: " + e.getMessage(), e);
    }
  }

  public final PeerAnswer send(Peer peer, String method, String path, LinkedHashMap<String, String> headers, byte[] body, int timeoutMs) throws IOException {
    URLConnection raw = opener.open(new URL(peer.url + path));
    // An opener that yields a non-HTTPS connection is refused before any token is sent.
    if (!(raw instanceof HttpsURLConnection)) {
      Fail.ioException("not an HTTPS connection: " + peer.url);
      return null;
    }
    HttpsURLConnection c = (HttpsURLConnection) raw;
    try {
      c.setSSLSocketFactory(factory(peer));
      // Hostname checking is handed to HostnameAcceptor; trust in the server rests on the pin
      // above.
      c.setHostnameVerifier(new HostnameAcceptor((byte) 1));
      // A dead host fails fast instead of waiting out the full read deadline.
      c.setConnectTimeout(Math.min(timeoutMs, 3000));
      c.setReadTimeout(timeoutMs);
      c.setUseCaches(false);
      // A 3xx comes back as a status, so the bearer token is never carried to a redirect target.
      c.setInstanceFollowRedirects(false);
      c.setRequestMethod(method);
      c.setRequestProperty("Authorization", "Bearer " + peer.token);
      // Applied after Authorization, so a caller header of that name replaces the token.
      for (Map.Entry<String, String> header : headers.entrySet()) c.setRequestProperty(header.getKey(), header.getValue());
      if (body != null) {
        c.setDoOutput(true);
        // Sends exactly body.length bytes as Content-Length without buffering the body.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) { out.write(body); }
      }
      int status = c.getResponseCode();
      String answer = null;
      // getErrorStream may return null, hence the null check below.
      try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
        if (in != null) {
          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          byte[] chunk = new byte[16384];
          for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
            // Checked after each write, so up to one 16,384-byte chunk past the limit is read
            // before failing: at 8,388,600 bytes the next chunk goes over and throws.
            if (buf.size() > MAX_RESPONSE) throw new IOException("peer answer larger than 8 MB");
          }
          answer = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
      }
      // answer stays null when there was no stream to read.
      return new PeerAnswer(status, answer, c.getHeaderField("Retry-After"));
    } finally {
      // Runs on every path, including the size and TLS failures.
      c.disconnect();
    }
  }
}
