package dev.ivo.aigateway.sealing;

import dev.ivo.aigateway.node.HubLink$Answer;

/** Runs the opened body of a sealed job; {@code to} is the node name the job was sealed to. */
public interface NodeSealing$Runner {
    HubLink$Answer run(String to, byte[] plaintext);
}
