/*
 * Holds one audited call as nine final fields, each set once by the constructor: client,
 * transport, phase, op, model, status, ms, bytes and peer.
 */
package dev.ivo.aigateway.audit;

/** One audited call. */
public final class AuditLog$Entry {
  public final String client;
  public final String transport;
  public final String phase;
  public final String op;
  public final String model;
  public final int status;
  public final long ms;
  public final long bytes;
  public final String peer;

  public AuditLog$Entry(String client, String transport, String phase, String op, String model,
      int status, long ms, long bytes, String peer) {
    this.client = client;
    this.transport = transport;
    this.phase = phase;
    this.op = op;
    this.model = model;
    this.status = status;
    this.ms = ms;
    this.bytes = bytes;
    this.peer = peer;
  }
}
