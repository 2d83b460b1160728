package dev.ivo.aigateway;

import dev.ivo.aigateway.model.ModelTweaks;
import dev.ivo.aigateway.pair.OfferedPublisherKeys$Entry;
import dev.ivo.aigateway.recipe.RecipeStore$Outcome;
import dev.ivo.aigateway.security.ClientToken;
import dev.ivo.aigateway.security.TokenStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Four roles, told apart by {@link #classId}:
 * 0 the hub's callback bearer ({@link #matcher} the token, {@link #groups} its digest,
 *   {@link #groupValues_} the hub's ClientToken);
 * 1 the store of publisher keys the hub offered ({@link #groupValues_} keyId → Entry, kept in
 *   {@link #matcher}, a JSON file);
 * 2 the recipe store ({@link #groupValues_} model id → ModelTweaks, outcomes by recipe id in
 *   {@link #groups}, kept in {@link #matcher}, a JSON file);
 * 3 the keys a hub offers, split by {@link #select}.
 * The stores are guarded by their own monitor.
 */
public final class MatcherMatchResult {

    public final byte classId;
    public final Object matcher;
    public final Object groups;
    public final Object groupValues_;
    /** Offered-keys store: the pairing origin the offers belong to. */
    public String origin;

    public MatcherMatchResult(String token) {
        this.classId = 0;
        this.matcher = token;
        this.groups = TokenStore.digest(token);
        this.groupValues_ = new ClientToken("hub", Collections.singleton("*"), 100000, true, false);
    }

    public MatcherMatchResult(File file, byte classId) {
        this.classId = classId;
        this.matcher = file;
        this.groupValues_ = new LinkedHashMap<>();
        this.groups = new LinkedHashMap<String, RecipeStore$Outcome>();
        load();
    }

    /** A split of offered publisher keys (3): {@link #groups} the usable ones, {@link #matcher} the recovered ones. */
    public MatcherMatchResult(JSONArray usable, JSONArray recovered, byte classId) {
        this.classId = classId;
        this.groups = usable;
        this.matcher = recovered;
        this.groupValues_ = null;
    }

    /**
     * Splits the keys a hub offers: entries the hub marks "recovered" (keys it could not vouch
     * for) go apart; of the others, those not trusted already are usable.
     */
    public static MatcherMatchResult select(JSONArray offered, List trusted) {
        JSONArray usable = new JSONArray();
        JSONArray recovered = new JSONArray();
        for (int i = 0; i < offered.length(); i++) {
            JSONObject entry = offered.optJSONObject(i);
            if (entry == null) continue;
            if (entry.optBoolean("recovered", false)) recovered.put(entry);
            else if (!trusted.contains(entry.optString("keyId"))) usable.put(entry);
        }
        return new MatcherMatchResult(usable, recovered, (byte) 3);
    }

    private void load() {
        File file = (File) matcher;
        if (!file.isFile()) return;
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (classId == 1) {
                origin = root.optString("origin", null);
                JSONArray list = root.optJSONArray("offered");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject e = list.getJSONObject(i);
                    entries().put(e.getString("keyId"), new OfferedPublisherKeys$Entry(e.optInt("state", 1),
                            e.optLong("offeredAt"), e.getString("keyId"), e.getString("publicKey"), e.optString("hub", null)));
                }
            } else {
                JSONObject tweaks = root.optJSONObject("tweaks");
                if (tweaks != null) for (Iterator<String> it = tweaks.keys(); it.hasNext(); ) {
                    String id = it.next();
                    ModelTweaks t = ModelTweaks.fromJson(tweaks.getJSONObject(id));
                    if (t != null) ((Map<String, ModelTweaks>) groupValues_).put(id, t);
                }
                JSONObject outcomes = root.optJSONObject("outcomes");
                if (outcomes != null) for (Iterator<String> it = outcomes.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONObject o = outcomes.getJSONObject(id);
                    outcomes().put(id, new RecipeStore$Outcome(o.optInt("version"), o.optLong("atMs"),
                            o.optString("status"), o.optString("notes")));
                }
            }
        } catch (IOException | JSONException e) {
            // An unreadable store starts empty; the next save writes a good one.
        }
    }

    /** Writes the store to its file (tmp, then rename). */
    public synchronized void save() {
        try {
            JSONObject root = new JSONObject();
            if (classId == 1) {
                JSONArray list = new JSONArray();
                for (OfferedPublisherKeys$Entry e : entries().values())
                    list.put(e.key().put("state", e.state).put("offeredAt", e.offeredAt).put("hub", e.hub));
                root.put("origin", origin).put("offered", list);
            } else {
                JSONObject tweaks = new JSONObject();
                for (Map.Entry<String, ModelTweaks> e : ((Map<String, ModelTweaks>) groupValues_).entrySet())
                    tweaks.put(e.getKey(), e.getValue().toJson());
                JSONObject outcomes = new JSONObject();
                for (Map.Entry<String, RecipeStore$Outcome> e : outcomes().entrySet()) {
                    RecipeStore$Outcome o = e.getValue();
                    outcomes.put(e.getKey(), new JSONObject().put("version", o.version).put("atMs", o.atMs)
                            .put("status", o.status).put("notes", o.notes));
                }
                root.put("tweaks", tweaks).put("outcomes", outcomes);
            }
            File file = (File) matcher;
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | JSONException e) {
            // Kept in memory; the next change tries again.
        }
    }

    private LinkedHashMap<String, OfferedPublisherKeys$Entry> entries() {
        return (LinkedHashMap<String, OfferedPublisherKeys$Entry>) groupValues_;
    }

    private LinkedHashMap<String, RecipeStore$Outcome> outcomes() {
        return (LinkedHashMap<String, RecipeStore$Outcome>) groups;
    }

    // ---- offered publisher keys (1) ----

    /** How many offers are in {@code state} (1 waiting, 2 ignored). */
    public synchronized int count(int state) {
        int n = 0;
        for (OfferedPublisherKeys$Entry e : entries().values()) if (e.state == state) n++;
        return n;
    }

    /**
     * Records the keys the hub offered ({keyId, publicKey} each) as waiting, keeping the state of
     * keys already known, and forgets the withdrawn key ids.
     */
    public synchronized void offered(String origin, JSONArray offered, JSONArray withdrawn, long now) {
        bindTo(origin);
        for (int i = 0; i < withdrawn.length(); i++) entries().remove(withdrawn.optString(i));
        for (int i = 0; i < offered.length(); i++) {
            JSONObject key = offered.optJSONObject(i);
            if (key == null) continue;
            String keyId = key.optString("keyId", "");
            String publicKey = key.optString("publicKey", "");
            if (keyId.isEmpty() || publicKey.isEmpty()) continue;
            OfferedPublisherKeys$Entry known = entries().get(keyId);
            if (known != null && known.publicKey.equals(publicKey)) continue;
            entries().put(keyId, new OfferedPublisherKeys$Entry(1, now, keyId, publicKey, origin));
        }
        save();
    }

    /** Waiting offers that are neither trusted nor already queued as prompts. */
    public synchronized List<OfferedPublisherKeys$Entry> toReoffer(List trusted, List<String> queued) {
        ArrayList<OfferedPublisherKeys$Entry> list = new ArrayList<>();
        for (OfferedPublisherKeys$Entry e : entries().values())
            if (e.state == 1 && !trusted.contains(e.keyId) && !queued.contains(e.keyId)) list.add(e);
        return list;
    }

    /** Forgets offers of keys that are trusted now. */
    public synchronized void prune(ArrayList trusted) {
        if (entries().keySet().removeIf(trusted::contains)) save();
    }

    /** Offers belong to one pairing: another origin drops them. */
    public synchronized void bindTo(String origin) {
        if (Objects.equals(this.origin, origin)) return;
        this.origin = origin;
        entries().clear();
        save();
    }

    /** The owner's answer: yes forgets the offer (the key is trusted now), no marks it ignored. */
    public synchronized void answered(String keyId, Boolean yes) {
        OfferedPublisherKeys$Entry e = entries().get(keyId);
        if (e == null || yes == null) return;
        if (yes) entries().remove(keyId);
        else entries().put(keyId, new OfferedPublisherKeys$Entry(2, e.offeredAt, e.keyId, e.publicKey, e.hub));
        save();
    }

    // ---- recipe store (2) ----

    public synchronized void record(int version, long atMs, String id, String status, String notes) {
        outcomes().put(id, new RecipeStore$Outcome(version, atMs, status, notes));
        save();
    }

    public synchronized RecipeStore$Outcome outcome(String id) {
        return outcomes().get(id);
    }
}
