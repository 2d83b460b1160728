/*
 * Immutable record of one peer's last poll: the models it serves, the monotonic times of the last
 * success and last attempt, the error if the poll failed, and whether the peer is registered, with
 * its info.
 */
package dev.ivo.aigateway.peer;

import java.util.List;

import org.json.JSONObject;

public final class PeerDirectory$State {
    public final Peer peer;
    public final List<JSONObject> models;
    public final long lastOkMs;
    public final long lastPollMs;
    public final String error;
    public final boolean registered;
    public final JSONObject info;

    public PeerDirectory$State(Peer peer, List<JSONObject> models, long lastOkMs, long lastPollMs, String error, boolean registered,
            JSONObject info) {
        this.peer = peer;
        this.models = models;
        this.lastOkMs = lastOkMs;
        this.lastPollMs = lastPollMs;
        this.error = error;
        this.registered = registered;
        this.info = info;
    }

    /**
     * Polled-peer form, which is never registered and has no info.
     */
    public PeerDirectory$State(Peer peer, List<JSONObject> models, long lastOkMs, long lastPollMs, String error) {
        this(peer, models, lastOkMs, lastPollMs, error, false, null);
    }
}
