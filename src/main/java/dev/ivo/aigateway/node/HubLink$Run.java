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
        HubLink$Answer answer;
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
            answer = sealed
                    ? link.runSealed(job, scope, pathLabel)
                    : link.backend.run(scope, job.model, job.body, pathLabel);
        } catch (RuntimeException bug) {   // a failing job answers 500 instead of killing the worker
            answer = new HubLink$Answer(null, 500, 0);
        }
        // With no body, a generic 500 error goes back under the job id.
        String reply = answer.json == null
                ? NodeProtocol.error(job.id, 500, "internal", "job failed on the node")
                : NodeProtocol.result(answer.status, answer.retryAfter, job.id, answer.json);
        boolean current;
        synchronized (link) {
            // Decremented on every path, including a thrown job. Only status 200 counts as served.
            link.inFlight--;
            if (answer.status == 200) link.served++; else link.failed++;
            // The reply goes only over the job's own socket. After a reconnect it is dropped.
            current = sock == link.socket;
        }
        if (current) sock.send(reply);   // only while the job's socket is still current
        link.fire();
    }

}
