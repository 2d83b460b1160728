package dev.ivo.aigateway;

/** A value read when it is needed. */
public interface ValueSource {
    Object get();
}
