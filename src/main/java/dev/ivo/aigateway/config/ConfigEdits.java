package dev.ivo.aigateway.config;

import com.google.zxing.WriterException;

import dev.ivo.aigateway.trust.TrustedPublishers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits of gateway.conf: every resulting text is run through {@link GatewayConfig#parse} before it is
 * returned.
 */
public abstract class ConfigEdits {

    /** Top-level keys a recipe may change. */
    public static final List<String> RECIPE_KEYS = List.of(
            "listen", "memoryBudgetMB", "queueSize", "keepAwake",
            "idleUnloadMinutes", "requestTimeoutSeconds", "maxImageSide");

    /** Empty/whitespace text counts as {@code {}}. */
    public static JSONObject parse(String json) {
        // WriterException is a checked exception. It is rethrown undeclared below, so callers of
        // parse need no throws clause.
        try {
            String t = json.trim();
            if (t.isEmpty()) {
                return new JSONObject();
            }
            try {
                // The untrimmed text is parsed; the trimmed copy is only used for the empty test.
                return new JSONObject(json);
            } catch (JSONException e) {
                throw new WriterException("gateway.conf is not valid JSON: " + e.getMessage());
            }
        } catch (WriterException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The result of an edit that went through {@link GatewayConfig#parse}.
     *
     * @param json         the checked, pretty-printed JSON
     * @param changedKeys  top-level keys the edit touched (in order)
     * @param warnings     notes handed in by the caller
     */
    public record Edit(String json, List<String> changedKeys, List<String> warnings) {
    }

    /**
     * Sets one top-level key and returns the re-printed text, validated.
     */
    public static Edit set(String json, String key, Object value, String pairingToken) {
        JSONObject root = parse(json);
        try {
            // With org.json, a null value removes the key instead of storing it.
            root.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // A bad result throws from GatewayConfig.parse, so an unchecked text is never returned.
        // The warnings list starts empty.
        return validated(root, new ArrayList<>(List.of(key)), new ArrayList<>(), pairingToken);
    }

    /**
     * Pretty-prints the JSON, runs it through {@link GatewayConfig#parse} (which throws on an invalid
     * config) and returns the edit marked with the touched keys.
     */
    public static Edit validated(JSONObject root, ArrayList<String> changed,
                                 ArrayList<String> warnings, String pairingToken) {
        String out;
        try {
            out = root.toString(2);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Only the throw matters here; the parsed config is dropped. A null hub pin is passed for
        // the check.
        GatewayConfig.parse(out, pairingToken, null);
        return new Edit(out, changed, warnings);
    }

    /**
     * Merges publisher keys into gateway.conf's {@code trustedPublishers}: the whole given set is
     * validated before anything is written, keys already there are kept, duplicates (by keyId) are
     * skipped. Returns whether any key was added.
     */
    public static boolean addPublishers(JSONObject root, JSONArray pub) throws WriterException {
        if (pub == null || pub.length() == 0) {
            return false;
        }
        try {
            // All given keys are parsed first, so one bad entry throws before root is touched.
            TrustedPublishers.parse(pub); // validate-before-write: all or nothing
        } catch (IllegalArgumentException e) {
            throw new WriterException("publisher keys: " + e.getMessage());
        }
        JSONArray cur = root.optJSONArray("trustedPublishers");
        if (cur == null) {
            cur = new JSONArray();
        }
        // An invalid existing list throws IllegalArgumentException here; it is not wrapped.
        TrustedPublishers known = TrustedPublishers.parse(cur);
        ArrayList<String> ids = new ArrayList<>(known.keys.keySet());
        boolean added = false;
        for (int i = 0; i < pub.length(); i++) {
            JSONObject one = pub.optJSONObject(i);
            // the parser computes this key's keyId
            TrustedPublishers single = TrustedPublishers.parse(new JSONArray().put(one));
            ArrayList<String> oneId = new ArrayList<>(single.keys.keySet());
            String id = oneId.get(0);
            // Ids are added as they go, so a duplicate within pub itself is skipped too. The first
            // copy wins.
            if (!ids.contains(id)) {
                cur.put(one);
                ids.add(id);
                added = true;
            }
        }
        try {
            // This always writes the key, even if nothing was added. A missing list becomes an
            // empty array.
            root.put("trustedPublishers", cur);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return added;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased, so t leaves as it is. The return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) t;
    }
}
