/*
 * Validates a decoded recipe map and builds an immutable Recipe from it. parse reads the fields in
 * a fixed order and leans on small helpers (text, scalar, integer, list, strings, object), each
 * accepting one JSON shape. Each helper throws RecipeException with the message prefixed by
 * "recipe <id>: " and the field path. Optional fields that are absent become null, empty
 * collections, 0 or an empty JSONObject, and a missing title falls back to the id. Numbers are
 * accepted as CanonicalJson.Num and read through their text form. The map the caller passed in is
 * kept unchanged as doc, next to the parsed fields.
 */
package dev.ivo.aigateway.recipe;

import dev.ivo.aigateway.node.NodeProtocol;
import dev.ivo.aigateway.trust.CanonicalJson;
import dev.ivo.aigateway.trust.Ed25519;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signed recipe as the hub sends it:
 * {@code {id, version, title?, author?, adapter?, flavor?, models?:[{id, version, tweaks?}],
 * match?:{manufacturer?, model?, soc?:[], abi?:[], os?:{key: constraint}, minRamMB?}, config?:{},
 * benchmark?: modelId, expect?:{key: "<25ms"}, knownIssues?:[], prerequisites?:[title or {title}],
 * signature:{keyId, sig}}}. {@link #doc} keeps the parsed object for the signature check.
 */
public final class Recipe {
    public final String id;
    public final int version;
    public final String title;
    public final String author;
    public final String adapter;
    public final String flavor;
    public final String benchmarkModel;
    public final List<ModelSpec> models;
    public final Match match;
    /**
     * Never null after parse: an absent config becomes an empty JSONObject.
     */
    public final JSONObject config;
    /**
     * Each value was accepted by Expectation.parse during parse, and entries keep the order of the
     * source object.
     */
    public final Map<String, String> expect;
    public final List<String> knownIssues;
    public final List<Prerequisite> prerequisites;
    /**
     * The same map object the caller passed to parse, not a copy, so later changes to that map
     * show here.
     */
    public final Map<String, Object> doc;

    public Recipe(String id, int version, String title, String author, String adapter, String flavor,
                  String benchmarkModel, List<ModelSpec> models, Match match, JSONObject config,
                  Map<String, String> expect, List<String> knownIssues, List<Prerequisite> prerequisites,
                  Map<String, Object> doc) {
        this.id = id;
        this.version = version;
        this.title = title;
        this.author = author;
        this.adapter = adapter;
        this.flavor = flavor;
        this.benchmarkModel = benchmarkModel;
        this.models = models;
        this.match = match;
        this.config = config;
        this.expect = expect;
        this.knownIssues = knownIssues;
        this.prerequisites = prerequisites;
        this.doc = doc;
    }

    /** For example {@code fast-clip v3}. */
    public String ref() {
        return id + " v" + version;
    }

    /** A package the recipe installs, with the tweaks to run it with (null: none). */
    public static final class ModelSpec {
        public final String id;
        public final String version;
        /**
         * Null when the model entry has no tweaks object.
         */
        public final JSONObject tweaks;

        public ModelSpec(String id, String version, JSONObject tweaks) {
            this.id = id;
            this.version = version;
            this.tweaks = tweaks;
        }
    }

    /** Something the owner has to provide, shown with the recipe. */
    public static final class Prerequisite {
        public final String title;

        public Prerequisite(String title) {
            this.title = title;
        }
    }

    /** The devices a recipe is meant for; absent keys match any device. */
    public static final class Match {
        public final String manufacturer;
        public final String model;
        public final List<String> soc;
        public final List<String> abi;
        /**
         * Values come through scalar, so a number given for an OS key is stored as its text form.
         */
        public final Map<String, String> os;
        /**
         * 0 when the match block has no minRamMB.
         */
        public final int minRamMB;

        public Match(String manufacturer, String model, List<String> soc, List<String> abi,
                     Map<String, String> os, int minRamMB) {
            this.manufacturer = manufacturer;
            this.model = model;
            this.soc = soc;
            this.abi = abi;
            this.os = os;
            this.minRamMB = minRamMB;
        }
    }

    /** The recipe object is malformed; the message names the field. */
    public static final class RecipeException extends Exception {
        public RecipeException(String message) {
            super(message);
        }
    }

    @SuppressWarnings("unchecked")
    public static Recipe parse(Map<?, ?> raw) throws RecipeException {
        // Unchecked cast: keys are assumed to be strings, and nothing here verifies that.
        Map<String, Object> doc = (Map<String, Object>) raw;
        Object idValue = doc.get("id");
        // The id is checked first because every later error message uses it as prefix. For
        // example, id "clip" with a fractional version gives "recipe clip: version: must be a
        // whole number".
        if (!(idValue instanceof String) || ((String) idValue).isEmpty())
            throw new RecipeException("a recipe without an id");
        String id = (String) idValue;
        String at = "recipe " + id + ": ";
        // Version is required: an absent value reaches integer as null, which fails the Num check.
        int version = integer(doc.get("version"), at + "version");
        String title = text(doc, "title", at);

        ArrayList<ModelSpec> models = new ArrayList<>();
        int i = 0;
        for (Object item : list(doc.get("models"), at + "models")) {
            // The running index puts the entry's position into the message; the third entry
            // reports as "models[2]".
            String where = at + "models[" + i++ + "]";
            if (!(item instanceof Map)) throw new RecipeException(where + ": must be {id, version}");
            Map<String, Object> spec = (Map<String, Object>) item;
            String modelId = text(spec, "id", where + ".");
            if (modelId == null || !NodeProtocol.MODEL_ID.matcher(modelId).matches())
                throw new RecipeException(where + ".id: must match " + NodeProtocol.MODEL_ID.pattern());
            Object v = spec.get("version");
            // The version may be a string or a number. A missing version stays null and is
            // rejected by the pattern check below.
            String modelVersion = v == null ? null : scalar(v, where + ".version");
            // Model ids and versions are held to the same MODEL_ID pattern.
            if (modelVersion == null || !NodeProtocol.MODEL_ID.matcher(modelVersion).matches())
                throw new RecipeException(where + ".version: must match " + NodeProtocol.MODEL_ID.pattern());
            models.add(new ModelSpec(modelId, modelVersion, object(spec.get("tweaks"), where + ".tweaks")));
        }

        Object m = doc.get("match");
        if (m != null && !(m instanceof Map)) throw new RecipeException(at + "match: must be an object");
        // A missing match block becomes an empty map, so every match field takes its absent
        // default: null, an empty list or 0.
        Map<String, Object> block = m == null ? Collections.emptyMap() : (Map<String, Object>) m;
        LinkedHashMap<String, String> os = new LinkedHashMap<>();
        Object osValue = block.get("os");
        if (osValue != null && !(osValue instanceof Map)) throw new RecipeException(at + "match.os: must be an object");
        // A LinkedHashMap keeps the OS constraints in the order the source object iterates them.
        if (osValue != null) for (Map.Entry<String, Object> e : ((Map<String, Object>) osValue).entrySet())
            os.put(e.getKey(), scalar(e.getValue(), at + "match.os." + e.getKey()));
        Object ram = block.get("minRamMB");
        Match match = new Match(text(block, "manufacturer", at + "match."), text(block, "model", at + "match."),
                strings(block.get("soc"), at + "match.soc"), strings(block.get("abi"), at + "match.abi"),
                os, ram == null ? 0 : integer(ram, at + "match.minRamMB"));

        LinkedHashMap<String, String> expect = new LinkedHashMap<>();
        Object expectValue = doc.get("expect");
        if (expectValue != null && !(expectValue instanceof Map)) throw new RecipeException(at + "expect: must be an object");
        if (expectValue != null) for (Map.Entry<String, Object> e : ((Map<String, Object>) expectValue).entrySet()) {
            // Each expectation must be a string or a number before it is test-parsed.
            String want = scalar(e.getValue(), at + "expect." + e.getKey());
            // Checked here, so applying never meets an expectation it cannot read.
            try {
                Expectation.parse(want);
            } catch (IllegalArgumentException bad) {
                // The parser's own message is kept after the field path, so the owner sees which
                // expect key failed and why.
                throw new RecipeException(at + "expect." + e.getKey() + ": " + bad.getMessage());
            }
            // The raw text is stored, not the parsed Expectation, so it is parsed again wherever
            // it is applied.
            expect.put(e.getKey(), want);
        }

        ArrayList<Prerequisite> prerequisites = new ArrayList<>();
        for (Object item : list(doc.get("prerequisites"), at + "prerequisites")) {
            // A {title} object is reduced to its title. An object without a title yields null and
            // fails the string check on the next line.
            if (item instanceof Map) item = ((Map<?, ?>) item).get("title");
            if (!(item instanceof String)) throw new RecipeException(at + "prerequisites: each must be a title or {title}");
            prerequisites.add(new Prerequisite((String) item));
        }

        JSONObject config = object(doc.get("config"), at + "config");
        // The final fields are read only after all the checks above have passed, so a malformed
        // author or flavor still fails the whole recipe.
        return new Recipe(id, version, title == null ? id : title, text(doc, "author", at),
                text(doc, "adapter", at), text(doc, "flavor", at), text(doc, "benchmark", at),
                Collections.unmodifiableList(models), match, config == null ? new JSONObject() : config,
                Collections.unmodifiableMap(expect), strings(doc.get("knownIssues"), at + "knownIssues"),
                Collections.unmodifiableList(prerequisites), doc);
    }

    /** A string field, or null when absent. */
    private static String text(Map<String, Object> map, String key, String at) throws RecipeException {
        Object v = map.get(key);
        // Absent and JSON null both come back as null. Any other type is an error naming the key.
        if (v != null && !(v instanceof String)) throw new RecipeException(at + key + ": must be a string");
        return (String) v;
    }

    /** A string or a number, as text. */
    private static String scalar(Object v, String where) throws RecipeException {
        if (v instanceof String) return (String) v;
        // A number is turned into text with the Num's own toString.
        if (v instanceof CanonicalJson.Num) return v.toString();
        throw new RecipeException(where + ": must be a string");
    }

    private static int integer(Object v, String where) throws RecipeException {
        if (!(v instanceof CanonicalJson.Num)) throw new RecipeException(where + ": must be a whole number");
        try {
            // intValueExact accepts only whole values in int range: "3" and "3.0" give 3, while
            // "3.5" and "3000000000" throw ArithmeticException and are reported as not whole.
            return new BigDecimal(v.toString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new RecipeException(where + ": must be a whole number");
        }
    }

    private static List<?> list(Object v, String where) throws RecipeException {
        // An absent list reads as empty. A null element inside a present list still fails the
        // caller's per-item check.
        if (v == null) return Collections.emptyList();
        if (!(v instanceof List)) throw new RecipeException(where + ": must be a list");
        return (List<?>) v;
    }

    private static List<String> strings(Object v, String where) throws RecipeException {
        ArrayList<String> out = new ArrayList<>();
        for (Object item : list(v, where)) {
            if (!(item instanceof String)) throw new RecipeException(where + ": must be a list of strings");
            out.add((String) item);
        }
        // The copy is wrapped unmodifiable, so later changes to the source list do not reach the
        // Recipe.
        return Collections.unmodifiableList(out);
    }

    /** An object as org.json, or null when absent. */
    @SuppressWarnings("unchecked")
    private static JSONObject object(Object v, String where) throws RecipeException {
        if (v == null) return null;
        if (!(v instanceof Map)) throw new RecipeException(where + ": must be an object");
        try {
            // The map is written to text with Ed25519.write and reparsed by org.json. A
            // JSONException from that reparse becomes a RecipeException on this field.
            return new JSONObject(Ed25519.write((Map<String, Object>) v));
        } catch (JSONException e) {
            throw new RecipeException(where + ": " + e.getMessage());
        }
    }
}
