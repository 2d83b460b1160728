/*
 * Holder for the fields check extracted from a verified ticket; consume returns a copy that
 * differs only in seq. iat and exp are seconds, ver is the string form of the claim or null, and
 * cn may be null.
 */
package dev.ivo.aigateway.direct;

/** Decoded, signature-verified, bound payload fields. */
public final class TicketVerifier$Ticket {
    public final String kid, sub, cn, node, model, ver, jti;
    public final long iat, exp;
    /** Total joins this ticket allows (>=1; 1 = single use). */
    public final int uses;
    /** 1-based use number, filled in at consume(); 0 from check(). */
    public final int seq;
    /** Client session key, or null when the ticket carries none. */
    public final byte[] rpk;

    public TicketVerifier$Ticket(String kid, String sub, String cn, String node, String model, String ver,
            String jti, long iat, long exp, int uses, int seq, byte[] rpk) {
        this.kid = kid; this.sub = sub; this.cn = cn; this.node = node;
        this.model = model; this.ver = ver; this.jti = jti;
        this.iat = iat; this.exp = exp; this.uses = uses; this.seq = seq;
        this.rpk = rpk;
    }
}
