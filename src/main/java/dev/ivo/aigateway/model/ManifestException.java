package dev.ivo.aigateway.model;

/** A package's manifest.json, model file or labels file is missing or invalid. */
public final class ManifestException extends Exception {
    public ManifestException(String message) {
        super(message);
    }
}
