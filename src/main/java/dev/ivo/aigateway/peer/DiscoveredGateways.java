package dev.ivo.aigateway.peer;

import dev.ivo.aigateway.ValueSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The gateways on the local network, minus those already known as configured peers (same
 * certificate, or same host and port).
 */
public final class DiscoveredGateways {
  public volatile String selfCert;
  public final ValueSource configured;
  public final LinkedHashMap<String, DiscoveredGateways$Gateway> found;

  public DiscoveredGateways(ValueSource configured) {
    found = new LinkedHashMap<>();
    this.configured = configured;
  }

  /** Cuts a string to at most 64 characters; null stays null. */
  public static String clip(String text) {
    // For example, a 100-character string keeps its first 64 characters.
    if (text == null || text.length() <= 64) return text;
    return text.substring(0, 64);
  }

  /** True when a configured peer has this certificate, or this host (ignoring case) and port. */
  public final boolean isKnown(int port, String host, String certSha256) {
    for (Peer peer : (List<Peer>) configured.get()) {
      // A certificate match alone is enough. Fingerprints compare case-sensitively, and a null
      // host compares as the empty string.
      if (peer.certSha256.equals(certSha256) || peer.host.equalsIgnoreCase(host == null ? "" : host) && peer.port == port) return true;
    }
    return false;
  }

  /** The discovered gateways that are not already configured peers. */
  public final synchronized List<DiscoveredGateways$Gateway> list() {
    List<DiscoveredGateways$Gateway> out = new ArrayList<DiscoveredGateways$Gateway>();
    // The result keeps the insertion order of the map.
    for (DiscoveredGateways$Gateway g : found.values()) {
      if (!isKnown(g.port, g.host, g.certSha256)) out.add(g);
    }
    return Collections.unmodifiableList(out);
  }
}
