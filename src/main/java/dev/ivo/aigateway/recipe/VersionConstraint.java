package dev.ivo.aigateway.recipe;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A {@code ,}-separated list of version comparisons, all of which must hold, such as
 * {@code >=14} or {@code >=6.1, <7}.
 */
public final class VersionConstraint {

    /** A dotted version, as found inside a longer version string. */
    public static final Pattern FIND = Pattern.compile("[0-9]+(\\.[0-9]+)*");

    // Two-character operators first or ">=" reads ">" followed by "=".
    public static final String[] OPS = {">=", "<=", "==", "!=", ">", "<", "=", "^", "~"};

    /**
     * Parallel lists: ops.get(i) applies to versions.get(i).
     */
    public final ArrayList<String> ops = new ArrayList<>();
    public final ArrayList<int[]> versions = new ArrayList<>();
    public final String text;

    public VersionConstraint(String text) {
        this.text = text;
    }

    @Override
    public final String toString() {
        return text;
    }

    /**
     * Parses {@code text}, refusing anything but comparisons and numeric versions, naming the
     * comparison that cannot be read.
     */
    public static VersionConstraint parse(@Nullable String text) {
        // Null fails here; an empty string fails below as an empty comparison.
        if (text == null) throw new IllegalArgumentException("empty constraint");
        VersionConstraint c = new VersionConstraint(text.trim());
        // The -1 limit keeps trailing empty parts, so >=14, is refused instead of read as >=14.
        for (String raw : text.split(",", -1)) {
            String part = raw.trim();
            if (part.isEmpty())
                throw new IllegalArgumentException("\"" + text + "\": empty comparison");

            // No operator means =, and == is folded into it below.
            String op = "=";
            for (String candidate : OPS) {
                if (part.startsWith(candidate)) {
                    op = candidate;
                    part = part.substring(candidate.length()).trim();
                    break;
                }
            }
            if (op.equals("==")) op = "=";
            // A lowercase v prefix is dropped, so v14 reads as 14.
            if (part.startsWith("v")) part = part.substring(1);

            // Up to four numeric parts; anything else, including a trailing dot, is refused.
            if (!VERSION.matcher(part).matches())
                throw new IllegalArgumentException("\"" + text + "\": \"" + part
                        + "\" is not a version such as 14 or 6.1.2");
            c.ops.add(op);
            c.versions.add(Arrays.stream(part.split("\\."))
                    .mapToInt(Integer::parseInt).toArray());
        }
        return c;
    }

    /**
     * Missing parts count as zero, so 14 equals 14.0.0. Returns -1, 0 or 1.
     */
    public static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length || i < b.length; i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /** A dotted version of at most four parts. */
    public static final Pattern VERSION = Pattern.compile("[0-9]+(\\.[0-9]+){0,3}");
}
