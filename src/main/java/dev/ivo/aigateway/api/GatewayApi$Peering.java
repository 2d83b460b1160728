package dev.ivo.aigateway.api;

import dev.ivo.aigateway.LazyValue;
import dev.ivo.aigateway.peer.HttpsPeerTransport;
import dev.ivo.aigateway.peer.PeerDirectory;
import dev.ivo.aigateway.probe.ProbeBench;

/** Federation wiring; any part may be null. */
public final class GatewayApi$Peering {
  /** No peers, no forwarding, no discovery. */
  public static final GatewayApi$Peering NONE = new GatewayApi$Peering(null, null, null, null);

  /**
   * Forwarding and remote listing need both directory and transport; registration needs only the
   * directory.
   */
  public final PeerDirectory directory;
  public final HttpsPeerTransport transport;
  /** Present when app-local frames may be encoded and forwarded to peers. */
  public final ProbeBench encoder;

  /** Supplies the gateways found by discovery; null when discovery is off. */
  public final LazyValue discovered;

  public GatewayApi$Peering(
      PeerDirectory directory,
      HttpsPeerTransport transport,
      ProbeBench encoder,
      LazyValue discovered) {
    this.directory = directory;
    this.transport = transport;
    this.encoder = encoder;
    this.discovered = discovered;
  }
}
