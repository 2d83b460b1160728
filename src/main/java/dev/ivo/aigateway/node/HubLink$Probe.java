/*
 * One step of a LAN probe walk over list. A failed probe moves on to the next index. A success
 * drops the hub-route socket and reconnects from the first LAN candidate, but only while that
 * socket is current, the link is running and no jobs are in flight. Otherwise the failback timer
 * is re-armed.
 */
package dev.ivo.aigateway.node;

import java.util.ArrayList;

/** Probe one LAN endpoint: success switches the link over, failure moves to the next. */
public final class HubLink$Probe {

    final HubLink link;
    final OkHttpConnector$Sock sock;
    final ArrayList<HubEndpoint> list;
    final int index;

    public HubLink$Probe(HubLink link, OkHttpConnector$Sock sock,
                         ArrayList<HubEndpoint> list, int index) {
        this.link = link;
        this.sock = sock;
        this.list = list;
        this.index = index;
    }

    public void result(boolean ok) {
        if (!ok) { link.probeNext(sock, list, index + 1); return; }
        synchronized (link) {
            if (!(link.socket == sock && link.running)) {
                if (link.socket == sock) link.scheduleFailback();
                return;
            }
            if (link.inFlight > 0) {
                link.scheduleFailback();
                return;
            }
            link.drop(1000, "switching to the hub's LAN endpoint");   // clean: no in-flight jobs
            link.failbackMs = HubLink.FAILBACK_START_MS;
            link.attempts = 0;
            // Setting cand to 0 makes connect() start at lan.get(0).
            link.cand = 0;
            link.connect();
        }
        link.fire();
    }

}
