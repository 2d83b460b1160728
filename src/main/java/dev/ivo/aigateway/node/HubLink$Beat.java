/*
 * Sends periodic heartbeats on one socket, and only while that socket is still the link's current,
 * welcomed one. Each run sums queue depth over the scheduler snapshot, attaches the sealing
 * job-key bundle (rotating it when a week old) and re-sends a sealing proof the hub has not yet
 * marked active, once. It then reports benchmarks and schedules a fresh Beat after heartbeatSec
 * seconds. The re-arm happens only if the socket is unchanged, so a dropped or replaced socket
 * ends the chain.
 */
package dev.ivo.aigateway.node;

import dev.ivo.aigateway.GatewayCore$LinkBackend;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.sched.ModelStatus;
import dev.ivo.aigateway.sealing.NodeSealing;

import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodic heartbeat on one welcomed socket; re-arms itself while that socket is current. */
public final class HubLink$Beat implements Runnable {

    final HubLink link;
    final OkHttpConnector$Sock sock;

    public HubLink$Beat(HubLink link, OkHttpConnector$Sock sock) {
        this.link = link;
        this.sock = sock;
    }

    @Override
    public void run() {
        synchronized (link) {
            // Checked under the link monitor; returning here also skips the re-arm, which stops
            // this socket's heartbeats for good.
            if (!(link.socket == sock && link.welcomed)) return;
        }
        GatewayCore$LinkBackend backend = link.backend;
        NodeSealing sealing = (NodeSealing) backend.sealing;
        JSONArray models = backend.models();
        int depth = 0;
        for (ModelStatus status : ((ModelScheduler) link.backend.sched).snapshot()) {
            depth += status.queueDepth;
        }
        String beat = NodeProtocol.heartbeat(models, depth, link.backend.direct(), link.backend.protections());

        JSONObject jobKeys;
        if (sealing == null) {
            jobKeys = null;
        } else {
            synchronized (sealing) {
                // rotate the job key once it is a week old, keeping the previous one
                if (sealing.nowSec.getAsLong() - sealing.curIat >= 604800L) {
                    // The old key and expiry are captured before newKey() replaces the current
                    // ones, and moved into prev only if newKey() succeeded.
                    byte[] curSk = sealing.curSk;
                    long curExp = sealing.curExp;
                    try {
                        sealing.newKey();
                        sealing.prevSk = curSk;
                        sealing.prevExp = curExp;
                    } catch (GeneralSecurityException ignored) { }
                }
                // Read under the sealing monitor so the bundle matches any rotation just made.
                jobKeys = sealing.bundle;
            }
        }
        sock.send(NodeProtocol.withJobKey(beat, jobKeys));

        // a proof the hub hasn't accepted yet is sent once more
        String proof = null;
        if (sealing != null) {
            synchronized (sealing) {
                if (sealing.proof != null && !"active".equals(sealing.proofState) && !sealing.proofRetried) {
                    // Set under the same lock as the check, so the retry goes out at most once.
                    sealing.proofRetried = true;
                    proof = sealing.proof;
                }
            }
        }
        if (proof != null) {
            sock.send(proof);
        }
        link.sendBenchmarks(false);
        synchronized (link) {
            OkHttpConnector$Sock current = link.socket;
            // Re-checked after the sends, since the socket may have changed meanwhile.
            if (current == sock) {
                link.heartbeat = link.timer.schedule(new HubLink$Beat(link, current), link.heartbeatSec * 1000L);
            }
        }
    }

}
