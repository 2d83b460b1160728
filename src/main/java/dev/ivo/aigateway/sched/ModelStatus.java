package dev.ivo.aigateway.sched;

import dev.ivo.aigateway.model.ModelManifest;

/** Point-in-time status of one model. */
public final class ModelStatus {
    public final ModelManifest manifest;
    public final int state;
    public final String backend; // null until the first load
    public final String error; // last load failure or budget refusal
    /**
     * Pending runs only. The run in progress is not in the queue, so a busy model with nothing
     * waiting shows 0.
     */
    public final int queueDepth; // pending runs waiting for this model
    public final long runs; // scheduled runs executed successfully
    /**
     * Runs that threw in the runner. Load failures and budget refusals count in neither runs nor
     * failures.
     */
    public final long failures; // runs that errored

    public ModelStatus(ModelManifest manifest, int state, String backend, String error, int queueDepth, long runs, long failures) {
        this.manifest = manifest;
        this.state = state;
        this.backend = backend;
        this.error = error;
        this.queueDepth = queueDepth;
        this.runs = runs;
        this.failures = failures;
    }
}
