package dev.ivo.aigateway.node;

/** Immutable snapshot of the link for display. */
public final class HubLink$Status {

    public final int state;   // 1 stopped, 2 no network, 3 connecting, 4 connected, 5 backoff
    public final String url, hubName, nodeName, lastError;
    /**
     * busy comes from the link's rejectedBusy counter.
     */
    public final long served, failed, busy;
    /**
     * Rounded up, and 0 unless in backoff (state 5).
     */
    public final long backoffSeconds;
    public final long connectedSeconds;   // how long the current session has been up
    public final int inFlight;
    public final boolean lan;             // current session rides a hub LAN endpoint

    /**
     * status() sets this only while connected (state 4).
     */
    public final boolean pending;         // approval request parked on the hub, awaiting admin

    public HubLink$Status(int state, String url, String hubName, String nodeName, String lastError,
                          long served, long failed, long busy, long backoffSeconds,
                          long connectedSeconds, int inFlight, boolean pending, boolean lan) {
        this.state = state;
        this.url = url;
        this.hubName = hubName;
        this.nodeName = nodeName;
        this.lastError = lastError;
        this.served = served;
        this.failed = failed;
        this.busy = busy;
        this.backoffSeconds = backoffSeconds;
        this.connectedSeconds = connectedSeconds;
        this.inFlight = inFlight;
        this.pending = pending;
        this.lan = lan;
    }

    public final String headline() {
        return switch (state) {
            case 1 -> "stopped";
            case 2 -> "no network";
            case 3 -> "connecting";
            case 4 -> "connected to " + (hubName != null ? hubName : "hub")
                    + (lan ? " (LAN)" : "")
                    + (pending ? " · waiting for approval on the hub" : "");
            case 5 -> "backoff " + backoffSeconds + " s";
            // A state outside 1–5 throws.
            default -> throw new NullPointerException();
        };
    }

}
