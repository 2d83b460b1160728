/*
 * Exception carrying a client-facing refusal message plus two flags that tell the caller which
 * kind of refusal it was; both are false for ordinary validation failures.
 */
package dev.ivo.aigateway.direct;

/** Raised when admission fails; the message is safe to show the client. */
public final class TicketVerifier$Rejected extends Exception {
    /** True when the refusal is capacity (jti set full), so a client may
     *  retry shortly. */
    public final boolean capacity;
    /** True when a presented receipt seq is not the ticket's next use. */
    public final boolean receipt;

    public TicketVerifier$Rejected(String client, boolean capacity, boolean receipt) {
        super(client);
        this.capacity = capacity;
        this.receipt = receipt;
    }

    /**
     * Shortcut for a seq mismatch: receipt set, capacity clear.
     */
    public static TicketVerifier$Rejected receipt(String client) { return new TicketVerifier$Rejected(client, false, true); }
}
