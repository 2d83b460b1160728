/*
 * Turns a text bound such as "<=25ms" into an operator and a numeric limit, and can print it back
 * without the unit. parse strips an optional "ms" suffix, takes the first operator that prefixes
 * the text, and parses the rest as a double; malformed input is reported through
 * Fail.illegalArgument.
 */
package dev.ivo.aigateway.recipe;

import dev.ivo.aigateway.Fail;
import dev.ivo.aigateway.api.ApiEnums;

import java.util.Locale;

/** A perf expectation such as "<25ms", held as an operator and a limit, e.g. Expectation("<", 25.0). */
public final class Expectation {

    public final String op;
    public final double limit;

    public Expectation(String op, double limit) {
        this.op = op;
        this.limit = limit;
    }

    /** "<25ms" -> (op "<", 25). "ms" optional and whitespace tolerated. IllegalArgumentException
     *  on a malformed string. */
    public static Expectation parse(String s) {
        if (s == null) { Fail.illegalArgument("empty expectation"); return null; }
        String t = s.trim();
        // The suffix check ignores case, so "<25MS" also works; for example " <= 25 ms " becomes
        // "<= 25", which leaves "25" for the number.
        if (t.toLowerCase(Locale.ROOT).endsWith("ms")) t = t.substring(0, t.length() - 2).trim();
        String[] ops = {"<=", ">=", "<", ">"};          // longest first: "<=" before "<"
        for (String op : ops) {
            if (t.startsWith(op)) {
                String rest = t.substring(op.length()).trim();
                // NaN marks a failed parse, so an empty rest, "NaN" and "Infinity" are all
                // rejected by the check below.
                double limit = Double.NaN;
                try { limit = Double.parseDouble(rest); } catch (NumberFormatException ignored) {}
                if (Double.isNaN(limit) || Double.isInfinite(limit) || rest.isEmpty()) {
                    rejectParse(s, op);
                    return null;
                }
                return new Expectation(op, limit);
            }
        }
        Fail.illegalArgument(ApiEnums.concat("\"", s,
                "\": want <N, <=N, >N or >=N"));
        return null;
    }

    private static void rejectParse(String s, String op) {
        Fail.illegalArgument("\"", s, "\": the number after ", op,
                " is invalid");
    }

    @Override public String toString() {
        // Whole limits print without a fraction: ("<", 25.0) gives "<25", while 25.5 gives
        // "<25.5".
        return op + (limit == Math.rint(limit) ? String.valueOf((long) limit) : String.valueOf(limit));
    }
}
