package dev.ivo.aigateway;

import java.io.IOException;

import org.json.JSONException;

/**
 * Outlined throws: illegalArgument refuses an argument, ioException an I/O state, unchecked a
 * JSONException that cannot happen, mismatch a value its pattern refuses.
 */
public final class Fail {

    private Fail() {}

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void ioException(String message) throws IOException {
        throw new IOException(message);
    }

    /** A JSONException while building JSON from known-good values: rethrown unchecked. */
    public static void unchecked(JSONException e) {
        throw new IllegalStateException(e);
    }

    /** A value that does not match {@code pattern}; the message comes first. */
    public static void mismatch(String pattern, String message) {
        throw new IllegalArgumentException(message + pattern);
    }

    public static void illegalArgument(String a, String b, String c, String d, String e) {
        throw new IllegalArgumentException(a + b + c + d + e);
    }
}
