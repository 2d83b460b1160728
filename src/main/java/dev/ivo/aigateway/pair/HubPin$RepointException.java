package dev.ivo.aigateway.pair;

/** Refusal to point the link at a hub or certificate other than the paired one. */
public final class HubPin$RepointException extends Exception {
    /**
     * A checked exception, so every caller of checkLink must handle the refusal.
     */
    public HubPin$RepointException(String message) { super(message); }
}
