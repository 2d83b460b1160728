package dev.ivo.aigateway.direct;

/** Hands a text message to the hub link; false when it was not accepted. */
public interface Sender {
    boolean send(String message);
}
