package dev.ivo.aigateway.node;

/** An answer to a job: the wire JSON body with its status, or no body when the job failed. */
public final class HubLink$Answer {

    public final int status;
    public final String json;   // wire result/error; null when the job failed outright

    /**
     * Handed to NodeProtocol.result. The failure answers built here pass 0.
     */
    public final int retryAfter;

    public HubLink$Answer(String json, int status, int retryAfter) {
        this.status = status;
        this.json = json;
        this.retryAfter = retryAfter;
    }

}
