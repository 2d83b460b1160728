package dev.ivo.aigateway.peer;

import dev.ivo.aigateway.Fail;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A remote node this node may direct work at.
 *
 * <p>TLS trust is the pinned certificate fingerprint, not the system store and not a
 * CA.
 */
public final class Peer {
  /**
   * Whole-string match. The pattern text also goes into the refusal message for the name.
   */
  public static final Pattern NAME = Pattern.compile("[A-Za-z0-9._-]{1,64}");
  public static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

  /** The peer's name: 1 to 64 letters, digits, dots, underscores or dashes. */
  public final String name;
  /** The host from the URL. */
  public final String host;
  /** Presented as a bearer token on every call. */
  public final String token;
  /** The pinned fingerprint, lower-case, colons stripped. */
  public final String certSha256;
  /** The base URL, https://host:port, with an IPv6 host in brackets. */
  public final String url;
  /** The port from the URL; at least 1. */
  public final int port;

  public Peer(int port, String name, String url, String token, String certSha256, String host) {
    this.name = name; this.url = url; this.token = token; this.certSha256 = certSha256;
    this.host = host; this.port = port;
  }

  /**
   * Null on refusal, with a message naming the failed field.
   */
  public static Peer of(String name, String hostOrUrl, String token, String certSha256) {
    // The URL is https://host:port with no path or query; anything else is refused.
    if (name != null && NAME.matcher(name).matches()) {
      URI uri;
      try { uri = new URI(hostOrUrl == null ? "" : hostOrUrl.trim()); } catch (Exception e) { Fail.illegalArgument("url: not a URL"); return null; }
      // getPort() is -1 without an explicit port, so the port must be written out.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 1) { Fail.illegalArgument("url: must be https://<host>:<port>"); return null; }
      // Only an empty path or a single "/" passes.
      if (uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()) || uri.getRawQuery() != null) { Fail.illegalArgument("url: must not have a path or query"); return null; }
      if (token == null || token.length() < 32) { Fail.illegalArgument("token: at least 32 characters"); return null; }
      // Every token character must be printable ASCII, codes 33 to 126.
      for (int i = 0; i < token.length(); i++) { char c = token.charAt(i); if (c <= ' ' || c >= 127) { Fail.illegalArgument("token: whitespace or control characters"); return null; } }
      // For example, "AB:CD:…" becomes "abcd…", the same normalization PairingPayload applies to
      // its pin.
      String pin = certSha256 == null ? "" : certSha256.replace(":", "").trim().toLowerCase(Locale.ROOT);
      if (!HEX64.matcher(pin).matches()) { Fail.illegalArgument("certSha256: 64 hex digits (colons allowed)"); return null; }
      String urlHost  = uri.getHost();
      // A host with a colon and no brackets gets them, so the port separator stays unambiguous.
      // The host is not lower-cased.
      return new Peer(uri.getPort(), name,
          "https://" + (urlHost.indexOf(':') >= 0 && !urlHost.startsWith("[") ? "[" + urlHost + "]" : urlHost) + ":" + uri.getPort(),
          token, pin, urlHost);
    }
    // Reached only when the name is null or does not match.
    Fail.mismatch(NAME.pattern(), "name: must match ");
    return null;
  }

  @Override public String toString() { return name + " (" + url + ")"; }
}
