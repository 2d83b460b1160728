/*
 * An immutable snapshot that MarketRepository publishes for the market screen. It holds a status
 * code, the hub base, the node, the listings, today's earnings, the fetch time and the fee
 * percent. A fetchedAtMs above zero marks data from a successful fetch.
 */
package dev.ivo.aigateway.ui;

import java.util.Collections;
import java.util.Map;

public final class Market$State {
    /**
     * Status 1 with no data; refresh() publishes it when no hub HTTP base is configured.
     */
    public static final Market$State NOT_LINKED = new Market$State(1, null, null, null, null, 0, 0.0d);
    public final double feePercent;
    public final int status;
    public final String hubBase;
    public final String node;
    public final Map listings;
    public final Map today;
    public final long fetchedAtMs;

    public Market$State(int status, String hubBase, String node, Map listings, Map today, long fetchedAtMs, double feePercent) {
        this.status = status;
        this.hubBase = hubBase;
        this.node = node;
        // Null maps become empty maps and other maps are wrapped read-only, so readers never get
        // null and cannot change them.
        this.listings = listings == null ? Collections.emptyMap() : Collections.unmodifiableMap(listings);
        this.today = today == null ? Collections.emptyMap() : Collections.unmodifiableMap(today);
        this.fetchedAtMs = fetchedAtMs;
        this.feePercent = feePercent;
    }
}
