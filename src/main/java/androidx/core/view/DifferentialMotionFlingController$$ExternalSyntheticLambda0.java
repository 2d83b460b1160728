package androidx.core.view;

import org.json.JSONException;

/** Outlined throws shared by the app's parsers and builders. */
public final class DifferentialMotionFlingController$$ExternalSyntheticLambda0 {

    /** A JSONException while building JSON from known-good values: rethrown unchecked. */
    public static void m(JSONException e) {
        throw new IllegalStateException(e);
    }

    /** A value that does not match {@code pattern}; the message comes first. */
    public static void m$3(String pattern, String message) {
        throw new IllegalArgumentException(message + pattern);
    }

    public static void m(String a, String b, String c, String d, String e) {
        throw new IllegalArgumentException(a + b + c + d + e);
    }
}
