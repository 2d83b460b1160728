package dev.ivo.aigateway;

import java.io.IOException;

/** Outlined throws: m$1 refuses an argument, m$2 an I/O state. */
public final class Throws {

    private Throws() {}

    public static void m$1(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void m$2(String message) throws IOException {
        throw new IOException(message);
    }
}
