package dev.ivo.aigateway.audit;

import java.io.File;

/**
 * The audit JSONL sink: the file and its size limit. GatewayApi.measured appends to it and
 * rotates it to {@code <file>.1}, locking on this object.
 */
public final class AuditLog {
  public final File file;
  public final long maxBytes;

  public AuditLog(File file, long maxBytes) {
    this.file = file;
    this.maxBytes = maxBytes;
  }
}
