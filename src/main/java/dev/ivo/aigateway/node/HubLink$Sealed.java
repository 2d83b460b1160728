package dev.ivo.aigateway.node;

import dev.ivo.aigateway.sealing.NodeSealing$Runner;

/** Runs an unsealed job through the link's backend on behalf of the sealer. */
public final class HubLink$Sealed implements NodeSealing$Runner {

    final HubLink link;
    final String scope;
    final NodeProtocol$Run job;
    final String pathLabel;

    public HubLink$Sealed(HubLink link, String scope, NodeProtocol$Run job, String pathLabel) {
        this.link = link;
        this.scope = scope;
        this.job = job;
        this.pathLabel = pathLabel;
    }

    @Override
    public HubLink$Answer run(String to, byte[] plaintext) {
        // The plaintext from the sealer replaces the body; scope, model and path label stay those of
        // the outer job. The to argument is not used.
        return this.link.backend.run(scope, job.model, plaintext, pathLabel);
    }

}
