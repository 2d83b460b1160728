/*
 * Mutable per-day totals: the net amount, the requests and the unverified count.
 */
package dev.ivo.aigateway.ui;

public final class Market$Today {
    public long net;
    public long requests;
    public long unverified;
}
