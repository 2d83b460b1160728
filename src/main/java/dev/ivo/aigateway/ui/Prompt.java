/*
 * Holds one prompt's fields as final values. Publishers is never null: a null list becomes an
 * empty one, and any other list is wrapped read-only, though the caller's own reference can still
 * change it.
 */
package dev.ivo.aigateway.ui;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/** One pending interactive prompt, as shown to the user. */
public final class Prompt {
    public final long id;
    public final int kind;
    public final int reason;
    public final String hub;

    @Nullable
    public final String hubCertSha256;
    public final List<String> publishers;
    public final boolean deviceFlow;
    public final String keyId;
    public final String keyFingerprint;
    /**
     * Being transient, the handle is skipped by Java serialization.
     */
    public final transient Object handle;

    public Prompt(long id, int kind, int reason, String hub,
           @Nullable String hubCertSha256, @Nullable List<String> publishers,
           boolean deviceFlow, String keyId, String keyFingerprint, Object handle) {
        this.id = id;
        this.kind = kind;
        this.reason = reason;
        this.hub = hub;
        this.hubCertSha256 = hubCertSha256;
        this.publishers = publishers == null ? Collections.emptyList()
                : Collections.unmodifiableList(publishers);
        this.deviceFlow = deviceFlow;
        this.keyId = keyId;
        this.keyFingerprint = keyFingerprint;
        this.handle = handle;
    }

    public long id() {
        return id;
    }

}
