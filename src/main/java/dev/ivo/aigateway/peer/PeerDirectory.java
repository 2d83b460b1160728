/*
 * Keeps a per-peer record of reachability and served models, and also builds the status-screen
 * input; which job an instance does depends on its constructor, because the four Object fields are
 * reused. An instance built from a peer list keeps a map keyed by peer name in states. poll and
 * pollAll fetch /v1/models through the transport and replace a peer's record. snapshot, reachable,
 * model and find read that map under the instance lock and judge freshness by milliseconds from
 * System.nanoTime. An instance built from a ContextWrapper keeps the application Context in peers,
 * the parsed config in states, the config stamp in lastOnDemand and cached device info in
 * transport, and collect and recipes use them.
 */
package dev.ivo.aigateway.peer;

import android.app.UiModeManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.GatewayCore;
import dev.ivo.aigateway.GatewayService;
import dev.ivo.aigateway.MatcherMatchResult;
import dev.ivo.aigateway.api.ApiEnums;
import dev.ivo.aigateway.api.RecentJobs;
import dev.ivo.aigateway.direct.DirectNode;
import dev.ivo.aigateway.direct.DirectUsage;
import dev.ivo.aigateway.lifecycle.OwnerProtections;
import dev.ivo.aigateway.lifecycle.OwnerProtections$Decision;
import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;
import dev.ivo.aigateway.lifecycle.OwnerProtections$Sample;
import dev.ivo.aigateway.lifecycle.ProtectionGate;
import dev.ivo.aigateway.model.ModelManifest;
import dev.ivo.aigateway.model.ModelTweaks;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.node.HubLink$Status;
import dev.ivo.aigateway.recipe.Recipe;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.recipe.RecipeStore$Outcome;
import dev.ivo.aigateway.sched.ModelStatus;
import dev.ivo.aigateway.sched.RunStats;
import dev.ivo.aigateway.ui.GatewayInput;
import dev.ivo.aigateway.ui.UiState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which peers are up and which models they serve, as seen by the last poll.
 */
@SuppressWarnings("unchecked")
public final class PeerDirectory {

    /**
     * In a list-built instance pollAll stores its start time here; in a context-built instance
     * collect keeps the config file's last seen stamp here.
     */
    public long lastOnDemand;
    /**
     * Map from peer name to latest State in insertion order, or the parsed config file in a
     * context-built instance, which collect replaces rather than mutates.
     */
    public Object states;
    /**
     * Unmodifiable copy of the peer list fixed at construction, or the application Context.
     */
    public final Object peers;
    /**
     * Transport used by poll, or, once collect has run in a context-built instance, the cached
     * device info JSON.
     */
    public Object transport;

    /**
     * Seeds one record per peer in list order with no models, lastOkMs 0 and an error text, so
     * fresh reports every peer down until a poll succeeds; a repeated name replaces the earlier
     * record, but both entries stay in peers and both get polled.
     */
    public PeerDirectory(List<Peer> peers, HttpsPeerTransport transport) {
        this.states = new LinkedHashMap<String, PeerDirectory$State>();
        this.lastOnDemand = -Long.MAX_VALUE >> 1;
        this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
        this.transport = transport;
        for (Peer p : (List<Peer>) this.peers) ((Map<String, PeerDirectory$State>) states).put(p.name,
                new PeerDirectory$State(p, Collections.<JSONObject>emptyList(), 0, 0, "not polled yet"));
    }

    /**
     * transport starts null so the first collect loads device info; lastOnDemand starts at -1, so
     * the first collect reads the config unless the file's stamp happens to be -1.
     */
    public PeerDirectory(ContextWrapper wrapper) {
        lastOnDemand = -1L;
        states = new JSONObject();
        peers = wrapper.getApplicationContext();
    }

    /**
     * Prunes first so expired registered nodes are not returned; the list is a new copy in map
     * order, while the State objects are shared but have only final fields.
     */
    public synchronized ArrayList<PeerDirectory$State> snapshot() {
        prune();
        return new ArrayList<>(((Map<String, PeerDirectory$State>) states).values());
    }

    /**
     * Unlike find, this does not prune, so a registered node past its 90 s window reads as down
     * here until the next prune removes it.
     */
    public synchronized boolean reachable(Peer peer) {
        PeerDirectory$State st = ((Map<String, PeerDirectory$State>) states).get(peer.name);
        return st != null && fresh(st, System.nanoTime() / 1_000_000L);
    }

    /**
     * now and lastOkMs must both be nanoTime-based milliseconds. Any error means down; otherwise
     * registered nodes stay fresh for 90 s and polled peers for 180 s, e.g. lastOkMs 1_000 and now
     * 120_000 give age 119_000, stale if registered, fresh if not.
     */
    public static boolean fresh(PeerDirectory$State st, long now) {
        if (st.error != null) return false;
        long age = now - st.lastOkMs;
        return st.registered ? age <= 90_000 : age <= 180_000;
    }

    /**
     * Searches the peer's last model list whatever its freshness; null for an unknown peer or an
     * absent id, and also after a failed poll, because failures store an empty list.
     */
    public synchronized JSONObject model(Peer peer, String modelId) {
        PeerDirectory$State st = ((Map<String, PeerDirectory$State>) states).get(peer.name);
        if (st == null) return null;
        for (JSONObject m : st.models) if (modelId.equals(m.optString("id"))) return m;
        return null;
    }

    /** First fresh peer that has the model. */
    public Peer find(String modelId) {
        // First means map insertion order, which for constructor peers is list order; stale peers
        // and peers with an error are skipped.
        synchronized (this) {
            prune();
            long now = System.nanoTime() / 1_000_000L;
            for (PeerDirectory$State st : ((Map<String, PeerDirectory$State>) states).values()) {
                if (!fresh(st, now)) continue;
                for (JSONObject m : st.models)
                    if (modelId.equals(m.optString("id"))) return st.peer;
            }
            return null;
        }
    }

    /** A registered node that quietly vanished is forgotten, not listed forever. */
    public synchronized void prune() {
        // Uses the same 90 s limit that fresh applies to registered nodes, so only nodes already
        // stale are dropped; unregistered peers are never removed here.
        long now = System.nanoTime() / 1_000_000L;
        Iterator<PeerDirectory$State> it = ((Map<String, PeerDirectory$State>) states).values().iterator();
        while (it.hasNext()) {
            PeerDirectory$State st = it.next();
            if (st.registered && now - st.lastOkMs > 90_000) it.remove();
        }
    }

    /** Marks the peer down right away, keeping its last good poll time. */
    public synchronized void markFailed(Peer peer, String error) {
        // An unknown peer is ignored rather than added. Unlike poll, this keeps registered and
        // info, so a registered node stays subject to pruning by its old lastOkMs.
        Map<String, PeerDirectory$State> map = (Map<String, PeerDirectory$State>) states;
        PeerDirectory$State prev = map.get(peer.name);
        if (prev != null) map.put(peer.name, new PeerDirectory$State(prev.peer, Collections.<JSONObject>emptyList(),
                prev.lastOkMs, System.nanoTime() / 1_000_000L, error, prev.registered, prev.info));
    }

    /** Only the error code from a peer's error body, never the rest of it. */
    public static String errorCode(String body) {
        // The leading space lets callers append the result directly: a 503 with body
        // {"error":{"code":"busy"}} gives " busy" and so "HTTP 503 busy"; no error object or an
        // unparsable body gives "".
        try {
            JSONObject err = new JSONObject(body).optJSONObject("error");
            return err == null ? "" : " " + err.optString("code");
        } catch (Exception e) { return ""; }
    }

    /** Fetches the peer's model list and records the outcome. */
    public void poll(Peer peer) {
        // The timestamp is taken before the request, so both lastOkMs and lastPollMs mark when the
        // poll began; the network call runs without the lock so readers are not blocked meanwhile.
        long now = System.nanoTime() / 1_000_000L;
        String error = null;
        List<JSONObject> models = new ArrayList<>();
        try {
            LinkedHashMap<String, String> h = new LinkedHashMap<>();
            h.put("X-Gateway-Hop", "1");
            h.put("Accept", "application/json");
            PeerAnswer r = ((HttpsPeerTransport) transport).send(peer, "GET", "/v1/models", h, null, 5000);
            // Any status other than 200 is a failure, with the body's error code appended, even if
            // the body lists models.
            if (r.status != 200) { error = "HTTP " + r.status + errorCode(r.body); }
            else {
                // getJSONArray throws when models is missing or not an array, which the
                // JSONException catch records as a bad answer.
                JSONArray arr = new JSONObject(r.body).getJSONArray("models");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject m = arr.optJSONObject(i);
                    // Entries that are not objects or have an empty or missing id are dropped
                    // without making the poll fail.
                    if (m == null || m.optString("id").isEmpty()) continue;
                    // Only models the peer serves itself.
                    if (!"local".equals(m.optString("location", "local"))) continue;
                    // An entry with no location field is kept, because optString then defaults it
                    // to local.
                    models.add(m);
                }
            }
        } catch (IOException e) {
            // An IOException without a message records its class simple name instead.
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        } catch (JSONException | RuntimeException e) {
            // Catching RuntimeException as well keeps a malformed answer from escaping poll; it is
            // recorded as this peer's error.
            error = "bad /v1/models answer: " + e.getMessage();
        }
        // Only the write is locked. Success stores an unmodifiable view of the new list; failure
        // empties the list and keeps the previous lastOkMs, or 0 when the peer has no record. Both
        // branches use the five-argument constructor, so the stored record is unregistered and has
        // no info.
        synchronized (this) {
            Map<String, PeerDirectory$State> map = (Map<String, PeerDirectory$State>) states;
            PeerDirectory$State prev = map.get(peer.name);
            map.put(peer.name, error == null
                    ? new PeerDirectory$State(peer, Collections.unmodifiableList(models), now, now, null)
                    : new PeerDirectory$State(peer, Collections.<JSONObject>emptyList(),
                                prev == null ? 0 : prev.lastOkMs, now, error));
        }
    }

    public void pollAll() {
        // Only the timestamp is set under the lock; peers are then polled one after another, each
        // poll locking just for its own write, so readers may see some peers updated and others
        // not yet.
        synchronized (this) { lastOnDemand = System.nanoTime() / 1_000_000L; }
        for (Peer p : (List<Peer>) peers) poll(p);
    }

    /** Gathers everything the status screen shows. */
    public GatewayInput collect() {
        // Needs a context-built instance, with peers as the Context. Core-dependent parts are
        // filled only when CoreHolder.current() returns a core; device facts are filled on every
        // call.
        GatewayInput input = new GatewayInput();
        GatewayCore core = CoreHolder.current();
        Context ctx = (Context) peers;
        // The config file is re-read only when its stamp changes.
        File confFile = CoreHolder.confFile(ctx);
        // lastModified XOR length; a missing file gives 0, so deleting the file causes one reread
        // and then none until the file returns.
        long stamp = confFile.isFile() ? confFile.lastModified() ^ confFile.length() : 0L;
        if (stamp != lastOnDemand) {
            lastOnDemand = stamp;
            // An empty file or one that fails to parse leaves an empty config, so every fallback
            // below takes its default.
            try {
                String text = CoreHolder.readConf(ctx);
                states = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (Exception e) {
                states = new JSONObject();
            }
        }
        JSONObject conf = (JSONObject) states;
        input.servingEnabled = ctx.getSharedPreferences("gateway", 0).getBoolean("enabled", false);
        input.serviceRunning = GatewayService.running;
        input.coreRunning = core != null;
        input.startError = core == null ? CoreHolder.error() : null;
        input.lanAddress = GatewayService.address;
        boolean hasPin = CoreHolder.vault(ctx).pin() != null;
        // With a core, role code 1 means hub; without one, the config's role string must be hub.
        boolean hub = core != null ? core.config.role == 1 : "hub".equals(conf.optString("role"));
        input.hubRole = hub;
        // The && binds tighter than the ||s, so the core's hubLink or registrar count only when a
        // core exists; any one of the five conditions marks the device configured.
        input.configured = hasPin || hub || conf.has("hubLink") || conf.has("hub")
                || core != null && (core.hubLink != null || core.registrar != null);
        // Here and below, a running core's config takes precedence, and the file's values are used
        // only when no core runs.
        if (core != null) {
            input.autoApplyRecipes = core.config.autoApplyRecipes;
        } else {
            input.autoApplyRecipes = conf.optBoolean("autoApplyRecipes", false);
        }
        MatcherMatchResult offered = CoreHolder.store(ctx);
        input.offeredKeysPending = offered.count(1);
        input.offeredKeysIgnored = offered.count(2);
        JSONArray publishers = conf.optJSONArray("trustedPublishers");
        // A missing trustedPublishers array and an empty one both set the flag.
        input.noTrustedPublisher = publishers == null || publishers.length() == 0;
        input.keepAwake = core != null ? core.config.keepAwake : conf.optBoolean("keepAwake", false);
        input.directConfigured = core != null ? core.config.direct : conf.optBoolean("direct", false);
        input.directPort = core != null ? core.config.directPort : conf.optInt("directPort", 9443);
        if (core != null) {
            synchronized (core.scheduler) {}
            int memoryBudgetMB = core.scheduler.opts.memoryBudgetMB;
            input.notes.addAll(core.notes);

            HubLink hubLink = core.hubLink;
            if (hubLink != null) {
                HubLink$Status status = hubLink.status();
                GatewayInput.Link link = new GatewayInput.Link();
                // Status codes 1 to 5 map to these names; any other code reaches throw null, which
                // throws a NullPointerException out of collect.
                switch (status.state) {
                    case 1: link.state = "STOPPED"; break;
                    case 2: link.state = "OFFLINE"; break;
                    case 3: link.state = "CONNECTING"; break;
                    case 4: link.state = "CONNECTED"; break;
                    case 5: link.state = "BACKOFF"; break;
                    default: throw null;
                }
                link.url = status.url;
                link.hubName = status.hubName;
                link.nodeName = status.nodeName;
                link.lastError = status.lastError;
                link.served = status.served;
                link.failed = status.failed;
                link.backoffSeconds = status.backoffSeconds;
                link.connectedSeconds = status.connectedSeconds;
                link.inFlight = status.inFlight;
                link.pending = status.pending;
                input.link = link;
            }

            // Built only for a hub-linked node. rules, decision and sample are read in three
            // separate synchronized blocks on the gate; decision and rules must be non-null here,
            // while sample may be null.
            if (core.hubLink != null) {
                ProtectionGate gate = ProtectionGate.NODE;
                OwnerProtections$Rules rules;
                synchronized (gate) { rules = gate.rules; }
                OwnerProtections$Decision decision;
                synchronized (gate) { decision = gate.decision; }
                OwnerProtections$Sample sample;
                synchronized (gate) { sample = gate.sample; }
                UiState.ProtectionsCard card = new UiState.ProtectionsCard();
                card.reasons = new ArrayList<>();
                card.serving = decision.serving;
                card.reasons.addAll(decision.reasons);
                card.requireCharging = rules.requireCharging;
                card.requireScreenOff = rules.requireScreenOff;
                card.idleMinutes = rules.idleMinutes;
                card.allowMetered = rules.allowMetered;
                int pauseAtThermal = rules.pauseAtThermal;
                // A pauseAtThermal of 0 or less leaves the label null; a positive value indexes
                // OwnerProtections.THERMAL directly.
                card.pauseAtThermal = pauseAtThermal > 0 ? OwnerProtections.THERMAL[pauseAtThermal] : null;
                if (sample != null) {
                    card.hasBattery = sample.hasBattery;
                } else {
                    // With a null receiver, registerReceiver returns the current sticky battery
                    // broadcast without registering anything; no broadcast or no present extra
                    // means no battery.
                    Intent battery = ctx.registerReceiver(null,
                            new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                    card.hasBattery = battery != null && battery.getBooleanExtra("present", false);
                }
                // resumeAtMs is compared with currentTimeMillis, not the nanoTime clock used for
                // peers. With 61_000 ms left, (61_000 + 59_999) / 60_000 gives 2 minutes; a zero
                // resumeAtMs or a time already passed gives 0.
                long untilResume = decision.resumeAtMs - System.currentTimeMillis();
                // Whole minutes, rounded up.
                card.resumeMinutes = decision.resumeAtMs > 0L && untilResume > 0L
                        ? (untilResume + 59_999L) / 60_000L : 0L;
                input.protections = card;
            }

            DirectNode direct = core.direct;
            if (direct != null) {
                GatewayInput.Direct directIn = new GatewayInput.Direct();
                // Serving means an advert exists; the endpoint is the advert's first endpoints
                // entry, or null when there is no advert or no endpoints array.
                directIn.serving = direct.advert != null;
                JSONObject advert = core.direct.advert;
                JSONArray endpoints = (advert == null ? new JSONObject() : advert).optJSONArray("endpoints");
                directIn.endpoint = endpoints == null ? null : endpoints.optString(0, null);
                directIn.error = core.direct.error;
                directIn.ticketKeys = core.direct.tickets.keys.size();
                core.direct.usage.pending();
                synchronized (core.direct.usage) {}
                DirectUsage usage = core.direct.usage;
                synchronized (usage) { directIn.servedOk = usage.servedOk; }
                input.direct = directIn;
            }

            MatcherMatchResult recipeStore = CoreHolder.recipes(ctx).store;
            Map tweaksById;
            synchronized (recipeStore) {
                // The tweak map is copied under the store's lock, so the model loop below reads a
                // stable map keyed by model id.
                tweaksById = Collections.unmodifiableMap(new LinkedHashMap<>((LinkedHashMap) recipeStore.groupValues_));
            }
            // One row per model in the scheduler's snapshot; state names are lower-cased with
            // Locale.ROOT so the text does not depend on the device locale.
            for (ModelStatus status : core.scheduler.snapshot()) {
                GatewayInput.Model model = new GatewayInput.Model();
                ModelManifest manifest = status.manifest;
                model.id = manifest.id;
                model.name = manifest.name;
                model.version = manifest.version;
                ModelManifest.Task task = manifest.task;
                model.task = task == null ? null : task.wire;
                model.state = ApiEnums.stateName(status.state).toLowerCase(Locale.ROOT);
                model.backend = status.backend;
                model.error = status.error;
                model.queue = status.queueDepth;
                model.runs = status.runs;
                model.failures = status.failures;
                model.requests = core.metrics.requestsFor(model.id);
                model.sha256 = manifest.sha256;
                model.memoryMB = manifest.memoryMB;
                model.signatureKeyId = manifest.signatureKeyId;
                model.publicKeyId = manifest.publicKeyId;
                // A model counts as signed if it has either a signature key id or a signature.
                model.signed = manifest.signatureKeyId != null || manifest.sig != null;
                try {
                    model.input = manifest.inputSummary();
                    model.output = manifest.outputSummary();
                } catch (RuntimeException e) {
                    // A manifest without readable tensor info just shows no summary.
                }
                for (ModelManifest.Accelerator a : (List<ModelManifest.Accelerator>) manifest.accelerators)
                    model.accelerators.add(a.wire);
                // Without run stats the timing fields keep their defaults; with them, the stats'
                // backend is used only when the status reported none.
                RunStats stats = core.scheduler.runStats(model.id);
                if (stats != null) {
                    model.samples = stats.samples.length;
                    model.p50 = stats.percentile(50.0);
                    model.p90 = stats.percentile(90.0);
                    model.loads = stats.loads;
                    model.skipped.addAll(stats.skipped);
                    if (model.backend == null) model.backend = stats.backend;
                }
                ModelTweaks tw = (ModelTweaks) tweaksById.get(model.id);
                // Tweak rows and tweakSource are set only when at least one of the five settings
                // is present.
                if (tw != null && (tw.accelerators != null || tw.nnapiAccelerator != null || tw.mmapModel != null
                        || tw.allowFp16 != null || tw.numThreads != null)) {
                    ArrayList tweaks = model.tweaks;
                    if (tw.accelerators != null) {
                        // Joins accelerator wire names in upper case with commas, e.g. wire names
                        // a and b give A, B.
                        StringBuilder sb = new StringBuilder();
                        for (ModelManifest.Accelerator a : (List<ModelManifest.Accelerator>) tw.accelerators) {
                            sb.append(sb.length() == 0 ? "" : ", ");
                            sb.append(a.wire.toUpperCase(Locale.ROOT));
                        }
                        tweaks.add(new String[]{"accelerators", sb.toString()});
                    }
                    if (tw.nnapiAccelerator != null) tweaks.add(new String[]{"nnapiAccelerator", tw.nnapiAccelerator});
                    if (tw.mmapModel != null) tweaks.add(new String[]{"mmapModel", String.valueOf(tw.mmapModel)});
                    if (tw.allowFp16 != null) tweaks.add(new String[]{"allowFp16", String.valueOf(tw.allowFp16)});
                    if (tw.numThreads != null) tweaks.add(new String[]{"numThreads", String.valueOf(tw.numThreads)});
                    model.tweakSource = tw.source;
                }
                input.models.add(model);
            }

            RecentJobs recent = core.api.recent;
            ArrayList<RecentJobs.Job> jobs;
            // The job list is copied under its lock and converted afterwards without holding it.
            synchronized (recent) { jobs = new ArrayList<>(recent.jobs); }
            for (RecentJobs.Job job : jobs) {
                GatewayInput.JobIn in = new GatewayInput.JobIn();
                in.atMs = job.atMs;
                in.ms = job.ms;
                in.model = job.model;
                in.status = job.status;
                in.path = job.path;
                input.jobs.add(in);
            }

            // core.peers is a list-built directory: snapshot prunes it, then each reachable call
            // locks again and rechecks freshness against a new clock reading.
            for (PeerDirectory$State st : core.peers.snapshot()) {
                GatewayInput.PeerIn in = new GatewayInput.PeerIn();
                in.name = st.peer.name;
                in.url = st.peer.url;
                in.up = core.peers.reachable(st.peer);
                input.peers.add(in);
            }
            for (DiscoveredGateways$Gateway g : core.discovered.list()) {
                GatewayInput.PeerIn in = new GatewayInput.PeerIn();
                in.name = g.name;
                in.url = "https://" + g.host + ":" + g.port;
                in.discovered = true;
                in.up = true;
                input.peers.add(in);
            }

            // Recipes are listed only for a hub-linked node.
            if (core.hubLink != null) recipes(input);
        }

        // Device facts don't change while we run: read once, then kept.
        JSONObject info = (JSONObject) transport;
        if (info == null) {
            info = CoreHolder.json(ctx);
            transport = info;
        }
        GatewayInput.Device device = new GatewayInput.Device();
        device.manufacturer = info.optString("manufacturer");
        device.model = info.optString("model");
        device.soc = info.optString("soc");
        device.os = info.optString("os");
        device.ramMB = info.optLong("ramMB");
        JSONArray abi = info.optJSONArray("abi");
        // Only the first ABI is shown; a missing array gives an empty string.
        device.abi = abi != null ? abi.optString(0, "") : "";
        device.flavor = "litert2";
        device.appVersion = CoreHolder.appVersion(ctx);
        Intent battery = ctx.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (battery != null && battery.getBooleanExtra("present", false)) {
            // Percent is level over scale, rounded, e.g. level 37 of scale 50 gives 74; a missing
            // level or a non-positive scale gives -1. Without a battery present, batteryPct and
            // charging keep their defaults.
            int level = battery.getIntExtra("level", -1);
            int scale = battery.getIntExtra("scale", 100);
            device.batteryPct = level >= 0 && scale > 0 ? Math.round(level * 100.0F / scale) : -1;
            // Any nonzero plugged value counts as charging.
            device.charging = battery.getIntExtra("plugged", 0) != 0;
        }
        PowerManager power = ctx.getSystemService(PowerManager.class);
        // A missing PowerManager reads as not exempt from battery optimizations.
        device.ignoringBatteryOptimizations = power != null
                && power.isIgnoringBatteryOptimizations(ctx.getPackageName());
        UiModeManager uiMode = ctx.getSystemService(UiModeManager.class);
        // 4 is UI_MODE_TYPE_TELEVISION.
        device.television = uiMode != null && uiMode.getCurrentModeType() == 4;
        input.device = device;
        return input;
    }

    /** Adds the recipes that match this device; the rest are only counted. */
    public void recipes(GatewayInput input) {
        // Uses peers as the Context, so, like collect, this needs a context-built instance.
        // Entries are copied under the manager's lock and then walked without it.
        RecipeManager manager = CoreHolder.recipes((Context) peers);
        MatcherMatchResult store = manager.store;
        List entries;
        synchronized (manager) { entries = Collections.unmodifiableList(new ArrayList<>(manager.entries)); }
        for (RecipeManager.Entry entry : (List<RecipeManager.Entry>) entries) {
            // An entry with a mismatch only raises otherRecipes and gets no row.
            if (entry.mismatch != null) { input.otherRecipes++; continue; }
            Recipe recipe = entry.recipe;
            GatewayInput.RecipeIn in = new GatewayInput.RecipeIn();
            String id = recipe.id;
            in.id = id;
            in.title = recipe.title;
            in.author = recipe.author;
            in.version = recipe.version;
            synchronized (manager) {
                // applying, step and queued are read in one locked block, so they agree with each
                // other; an applying recipe shows its step when one is set, and a recipe neither
                // applying nor queued gets null.
                if (id.equals(manager.applying)) {
                    in.activity = manager.step == null ? "applying" : "applying: " + manager.step;
                } else {
                    in.activity = manager.queued.contains(id) ? "queued" : null;
                }
            }
            RecipeStore$Outcome outcome = store.outcome(recipe.id);
            // With no stored outcome the outcome fields stay unset.
            if (outcome != null) {
                in.outcome = outcome.status;
                in.outcomeNotes = outcome.notes;
                in.outcomeVersion = outcome.version;
            }
            // Only the model spec ids and the prerequisite titles are carried over.
            for (Recipe.ModelSpec spec : (List<Recipe.ModelSpec>) recipe.models) in.modelIds.add(spec.id);
            in.knownIssues.addAll(recipe.knownIssues);
            for (Recipe.Prerequisite p : (List<Recipe.Prerequisite>) recipe.prerequisites) in.prerequisites.add(p.title);
            input.recipes.add(in);
        }
    }
}
