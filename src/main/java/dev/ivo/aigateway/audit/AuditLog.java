package dev.ivo.aigateway.audit;

import java.io.File;

/**
 * The audit JSONL sink: the file and its size limit. GatewayApi.measured appends to it and
 * rotates it to {@code <file>.1}, locking on this object.
 */
public final class AuditLog {
  public final File val$f;
  public final long val$maxBytes;

  public AuditLog(File f, long maxBytes) {
    this.val$f = f;
    this.val$maxBytes = maxBytes;
  }
}
