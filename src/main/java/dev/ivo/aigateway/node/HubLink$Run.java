package dev.ivo.aigateway.node;

/** Runs one job from the hub on a worker and answers it over the socket it came in on. */
public final class HubLink$Run implements Runnable {

    final HubLink link;
    final OkHttpConnector$Sock sock;
    final NodeProtocol$Run job;
    final String scope;
    final String pathLabel;

    public HubLink$Run(HubLink link, OkHttpConnector$Sock sock, NodeProtocol$Run job, String scope, String pathLabel) {
        this.link = link;
        this.sock = sock;
        this.job = job;
        this.scope = scope;
        this.pathLabel = pathLabel;
    }

    @Override
    public void run() {
        final HubLink link = this.link;
        final OkHttpConnector$Sock sock = this.sock;
        final NodeProtocol$Run job = this.job;
        final String scope = this.scope;
        final String pathLabel = this.pathLabel;
        HubLink$Answer run;
        try {
            String contentType = job.contentType;
            boolean sealed;
            if (contentType == null) {
                sealed = false;
            } else {
                // Parameters after ';' are ignored, and the match is trimmed and case-insensitive:
                // "Application/AIGW-Sealed; v=1" counts.
                int semicolon = contentType.indexOf(';');
                sealed = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim()
                        .equalsIgnoreCase("application/aigw-sealed");
            }
            run = sealed
                    ? link.runSealed(job, scope, pathLabel)
                    : link.backend.run(scope, job.model, job.body, pathLabel);
        } catch (RuntimeException bug) {   // a failing job answers 500 instead of killing the worker
            run = new HubLink$Answer(null, 500, 0);
        }
        // With no body, a generic 500 error goes back under the job id.
        String reply = run.json == null
                ? NodeProtocol.error(job.id, 500, "internal", "job failed on the node")
                : NodeProtocol.result(run.status, run.retryAfter, job.id, run.json);
        boolean schedule;
        synchronized (link) {
            // Decremented on every path, including a thrown job. Only status 200 counts as served.
            link.inFlight--;
            if (run.status == 200) link.served++; else link.failed++;
            // The reply goes only over the job's own socket. After a reconnect it is dropped.
            schedule = sock == link.socket;
        }
        if (schedule) sock.send(reply);   // only while the job's socket is still current
        link.fire();
    }

}
