package dev.ivo.aigateway;

import java.io.IOException;

/** Outlined throws: illegalArgument refuses an argument, ioException an I/O state. */
public final class Throws {

    private Throws() {}

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void ioException(String message) throws IOException {
        throw new IOException(message);
    }
}
