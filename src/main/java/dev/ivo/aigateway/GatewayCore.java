/*
 * Builds, starts and stops a gateway node. create reads gateway.conf and turns a legacy or
 * manifest-less packaged CLIP model into a package. It then clears leftover staging and
 * swapped-out package directories, and loads and verifies packages from the packages directory
 * first and the bundled directory second. Finally it wires the scheduler, the API and, on a
 * non-relay node, the hub link and hub registrar, collecting every remark as a note that is logged
 * and kept. start schedules periodic work on a timer and, when peers or a registrar exist, on a
 * poller; stop tears those down along with the link executors and the model workers, and a stop
 * before start leaves a timer behind so the later start does nothing.
 */
package dev.ivo.aigateway;

import android.content.Context;
import android.os.Build;

import com.google.zxing.WriterException;

import dev.ivo.aigateway.api.GatewayApi;
import dev.ivo.aigateway.api.GatewayApi$Peering;
import dev.ivo.aigateway.api.GatewayApi$Settings;
import dev.ivo.aigateway.api.RateLimiter;
import dev.ivo.aigateway.audit.AuditLog;
import dev.ivo.aigateway.config.GatewayConfig;
import dev.ivo.aigateway.direct.DirectNode;
import dev.ivo.aigateway.direct.DirectUsage;
import dev.ivo.aigateway.direct.TicketVerifier;
import dev.ivo.aigateway.lifecycle.OwnerProtections$Decision;
import dev.ivo.aigateway.lifecycle.ProtectionGate;
import dev.ivo.aigateway.metrics.Metrics;
import dev.ivo.aigateway.model.Hashing;
import dev.ivo.aigateway.model.ManifestException;
import dev.ivo.aigateway.model.ModelPackage;
import dev.ivo.aigateway.model.PackageDirFilter;
import dev.ivo.aigateway.model.ModelTweaks;
import dev.ivo.aigateway.model.PackageInstaller;
import dev.ivo.aigateway.model.CompositeVerifier;
import dev.ivo.aigateway.model.PackageVerifier;
import dev.ivo.aigateway.model.Sha256Verifier;
import dev.ivo.aigateway.model.SignatureVerifier;
import dev.ivo.aigateway.node.BackoffJitter;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.node.NodeProtocol;
import dev.ivo.aigateway.peer.DiscoveredGateways;
import dev.ivo.aigateway.peer.HttpsPeerTransport;
import dev.ivo.aigateway.peer.NodeRegistrar;
import dev.ivo.aigateway.peer.PeerDirectory;
import dev.ivo.aigateway.probe.ProbeBench;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.runtime.RuntimeContext;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.sealing.NodeSealing;
import dev.ivo.aigateway.sealing.Sealing$DeviceSigner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;



import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole gateway as a library: configuration loading and packaged-model
 * migration, package verification and the model registry, the scheduler, the
 * API layer, the optional hub link or hub registration and the background
 * threads that keep all of it alive.
 */
public final class GatewayCore {

    /**
     * Startup remarks (configuration warnings, migration and rejection messages, role details),
     * held as an unmodifiable view.
     */
    public final List<String> notes;
    public final GatewayConfig config;
    public final ModelScheduler scheduler;
    public final GatewayApi api;
    public final Metrics metrics;
    public final PeerDirectory peers;
    /**
     * Set only on a non-relay node whose config names a hub; start and setSelf check for null.
     */
    public final NodeRegistrar registrar;
    /**
     * Set only on a non-relay node with a hubLink config.
     */
    public final HubLink hubLink;
    /**
     * Set only with a hub link and cfg.direct; stop saves its usage records.
     */
    public final DirectNode direct;
    public final HttpsPeerTransport transport;
    public final DiscoveredGateways discovered;
    /**
     * Executors that create builds for the hub link's callbacks; stop shuts each one down, and
     * start leaves them alone.
     */
    public final ArrayList<Object> linkThreads = new ArrayList<>();
    /**
     * Written under this object's lock by start or stop; once it is set, start returns at once.
     */
    public ScheduledExecutorService timer;
    /**
     * Created by start only when there are configured peers or a registrar, otherwise it stays
     * null.
     */
    public ScheduledExecutorService poller;

    public GatewayCore(
        GatewayConfig config,
        ModelScheduler scheduler,
        GatewayApi api,
        Metrics metrics,
        PeerDirectory peers,
        NodeRegistrar registrar,
        HubLink hubLink,
        DirectNode direct,
        HttpsPeerTransport transport,
        DiscoveredGateways discovered,
        ArrayList<String> notes) {
        this.config = config;
        this.scheduler = scheduler;
        this.api = api;
        this.metrics = metrics;
        this.peers = peers;
        this.registrar = registrar;
        this.hubLink = hubLink;
        this.direct = direct;
        this.transport = transport;
        this.discovered = discovered;
        // create adds no notes after this point, so the view matches what was logged.
        this.notes = Collections.unmodifiableList(notes);
    }

    /**
     * Builds the gateway: config from {@code gateway.conf}, legacy CLIP
     * migration, the package registry with the configured verification
     * policy, model tweaks, the scheduler, the peer directory, the API layer
     * and, for a model node, the hub link and the hub registration. Throws
     * when {@code gateway.conf} is missing.
     */
    public static GatewayCore create(
        File dataDir,
        File configDir,
        File bundledModelsDir,
        File packagesDir,
        String version,
        RuntimeContext runtimeContext,
        ProbeBench clock,
        ProbeBench peerClock,
        BitmapReleaseHook statusExtra,
        GatewayLog log,
        LazyValue appContext,
        String keystoreAlias,
        String legacyKeystoreAlias,
        Map<String, ModelTweaks> tunables,
        RecipeManager recipeManager)
        throws WriterException, IOException {
        var deviceModel = Build.MODEL;
        var configFile = new File(configDir, "gateway.conf");
        // A missing config aborts creation before any file is moved or any package is loaded.
        if (!configFile.isFile()) throw new WriterException("gateway.conf not found in " + configDir + " (pair with a hub, or push it with adb)");
        var cfg = GatewayConfig.parse(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8), keystoreAlias, legacyKeystoreAlias);
        // Notes start with the parser's warnings; later steps append to them.
        ArrayList<String> notes = new ArrayList<>(cfg.warnings);
        if (cfg.pairedToken) notes.add("hub token: from pairing (Keystore-encrypted)");
        if (cfg.hubLink != null && cfg.trustedPublishers.keys.isEmpty())
            notes.add("no trustedPublishers: recipes and hub packages will be refused");

        // Packaged CLIP: a legacy bare .tflite (or a packaged one without a
        // manifest) gets a generated manifest; an existing manifest wins.
        var legacyTflite = new File(bundledModelsDir, "clip_l14_336.tflite");
        var clipDir = new File(bundledModelsDir, "clip-l14-336");
        var clipTflite = new File(clipDir, "clip_l14_336.tflite");
        var clipManifest = new File(clipDir, "manifest.json");
        var manifestExists = clipManifest.exists();
        var legacyPresent = legacyTflite.isFile();
        String migrated;
        // There are four cases. A legacy file and a manifest both present leaves both and notes
        // it. No legacy file, with either a manifest or no packaged model file, does nothing. A
        // legacy file without a manifest is moved into clip-l14-336 and given one, and a packaged
        // file without a manifest gets one in place.
        if (legacyPresent && manifestExists) {
            migrated = "legacy clip_l14_336.tflite left in place: package clip-l14-336 already exists (delete one of them)";
        } else if (!legacyPresent && (manifestExists || !clipTflite.isFile())) {
            migrated = null;
        } else {
            if (legacyPresent) {
                if (!clipDir.isDirectory() && !clipDir.mkdirs()) throw new IOException("cannot create " + clipDir);
                // An atomic move that the file system cannot perform throws, and the IOException
                // ends create.
                Files.move(legacyTflite.toPath(), clipTflite.toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
            // The hash of the file in its final place goes into the manifest's sha256 field.
            var hash = Hashing.sha256Hex(clipTflite);
            // The temporary file sits in the same directory, so the rename into manifest.json
            // stays on one file system.
            File tmp = new File(clipDir, "manifest.json.tmp");
            String json;
            try {
                json = new JSONObject()
                    .put("schema", 1)
                    .put("id", "clip-l14-336").put("version", "1")
                    .put("name", "CLIP ViT-L/14-336 image encoder")
                    .put("task", "image-embedding")
                    .put("file", "clip_l14_336.tflite")
                    .put("sha256", hash)
                    .put("runtime", "litert")
                    .put("accelerators", new JSONArray().put("gpu").put("cpu"))
                    .put("input", new JSONObject()
                        .put("kind", "image").put("size", 336)
                        .put("preprocess", "clip-two-view").put("layout", "NCHW").put("dtype", "float32")
                        .put("mean", new JSONArray(Hashing.CLIP_MEAN)).put("std", new JSONArray(Hashing.CLIP_STD)))
                    .put("output", new JSONObject()
                        .put("kind", "embedding").put("dim", 768).put("normalize", true))
                    .put("memoryMB", 700)
                    .toString(2);
            } catch (JSONException e) {
                Fail.unchecked(e);
                return null;
            }
            // The manifest is written atomically.
            Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), clipManifest.toPath(), StandardCopyOption.ATOMIC_MOVE);
            migrated = legacyPresent ? "migrated legacy clip_l14_336.tflite to package clip-l14-336"
                : "generated a manifest for the packaged clip_l14_336.tflite";
        }
        if (migrated != null) notes.add(migrated);
        // Registry hygiene: staging garbage and swapped-out previous versions.
        var pkgId = PackageInstaller.HEX64;
        var children = packagesDir.listFiles(new PackageDirFilter());
        if (children != null) {
            for (var child : children) {
                var name = child.getName();
                // Staging directories are always deleted, whatever they contain.
                if (name.startsWith(".staging-")) {
                    PackageInstaller.deleteTree(child);
                } else if (name.startsWith(".old-")) {
                    // Restore only if the id slot is free (the previous dir is
                    // gone), otherwise just clean up the leftover.
                    var sep = name.lastIndexOf('-');
                    // The id is the text between ".old-" and the last dash. ".old-abc-123" gives
                    // "abc" and ".old-a-b-1" gives "a-b". In ".old-abc" the last dash is at index
                    // 4, so Math.max keeps the end at 5, the id is empty and the directory is
                    // deleted.
                    var id = name.substring(".old-".length(), Math.max(".old-".length(), sep));
                    var restore = new File(packagesDir, id);
                    if (id.isEmpty() || restore.exists()) PackageInstaller.deleteTree(child);
                    else
                        try {
                            PackageInstaller.move(child, restore);
                        } catch (IOException e) {
                            // A failed restore removes the leftover as well, so the next start
                            // does not meet it again.
                            PackageInstaller.deleteTree(child);
                        }
                }
            }
        }

        var models = new LinkedHashMap<String, ModelPackage>();
        var unavailable = new LinkedHashMap<String, String>();
        // Packages are loaded through a composite of a SHA-256 verifier and a signature verifier
        // configured with cfg.requireSignature and cfg.trustedPublishers. A failed load is caught
        // below.
        var registry = new ConnectionPool(new CompositeVerifier(Arrays.asList(new Sha256Verifier(), new SignatureVerifier(cfg.requireSignature, cfg.trustedPublishers))), (byte) 13);
        // packagesDir is scanned before bundledModelsDir, so an installed package shadows a
        // bundled one with the same id. If the installed one fails, the bundled one is skipped
        // too, because its id is already in unavailable.
        for (var root : new File[] { packagesDir, bundledModelsDir }) {
            File[] packages = root == null ? null : root.listFiles(new PackageDirFilter());
            if (packages == null) continue;
            // Sorting by path keeps the load order, and so which copy wins, the same across runs.
            Arrays.sort(packages); // stable, alphabetical load order
            for (var pkg : packages) {
                var id = pkg.getName();
                // Dot-prefixed directories, such as leftover .staging- or .old- ones, are never
                // loaded.
                var renamed = id.startsWith(".");
                if (renamed || models.containsKey(id) || unavailable.containsKey(id)) continue;
                try {
                    models.put(id, registry.load(pkg));
                } catch (ManifestException | PackageVerifier.VerificationException | IOException e) {
                    unavailable.put(id, e.getMessage());
                }
            }
        }
        // Re-sorted by id, so iteration is alphabetical over both roots together.
        models = new LinkedHashMap<>(new TreeMap<>(models));
        var unavailableNames = Collections.unmodifiableMap(unavailable);
        for (var entry : unavailableNames.entrySet())
            notes.add("model " + entry.getKey() + " rejected: " + entry.getValue());
        if (models.isEmpty()) notes.add("no models installed in " + bundledModelsDir + " or " + packagesDir);

        var packages = new LinkedHashMap<String, ModelPackage>();
        for (var entry : models.entrySet()) {
            // Tweaks are looked up by package id; a null tunables map means there are none.
            var t = tunables == null ? null : tunables.get(entry.getKey());
            var pkg = entry.getValue();
            // A tweaked package is rebuilt with the same manifest, directory and labels.
            packages.put(entry.getKey(), t == null ? pkg : new ModelPackage(pkg.manifest, pkg.dir, pkg.labels, t));
            if (t != null) notes.add("model " + entry.getKey() + " tweaks " + t);
        }
        var loader = new ConnectionPool(runtimeContext, (byte) 16);
        var scheduler = new ModelScheduler(packages, loader, new ModelScheduler.Options(cfg.idleUnloadMs, cfg.queueSize, cfg.memoryBudgetMB), statusExtra, new Forwarder(log));
        // A missing default embedding model is only noted, and create goes on.
        if (cfg.defaultEmbeddingModel != null && !scheduler.slots.containsKey(cfg.defaultEmbeddingModel))
            notes.add("defaultEmbeddingModel \"" + cfg.defaultEmbeddingModel + "\" is not installed: /v1/embed will answer 503");

        var metrics = new Metrics();
        var transport = new HttpsPeerTransport();
        // Only a relay (role 1) gets peering for the API. Any other role gets Peering.NONE and
        // takes the model-node branch below.
        var relay = cfg.role == 1;
        var peers = new PeerDirectory(cfg.nodes, transport);
        var discovered = new DiscoveredGateways(new LazyValue(peers, (byte) 2));
        if (!cfg.nodes.isEmpty()) notes.add(cfg.nodes.size() + " configured node(s): " + cfg.nodes);
        var modelPath = GatewayApi.MODEL_PATH;
        var settings = new GatewayApi$Settings(cfg.name, version, cfg.defaultEmbeddingModel, cfg.maxBodyBytes, cfg.maxImageSide, cfg.requestTimeoutSeconds, cfg.rateLimitPerMinute, cfg.role);
        var api = new GatewayApi(
            settings, cfg.tokens, new RateLimiter(), scheduler, clock, metrics, new AuditLog(new File(configDir, "audit.jsonl"), cfg.auditMaxBytes),
            unavailableNames,
            relay ? new GatewayApi$Peering(peers, transport, peerClock, new LazyValue(discovered, (byte) 3)) : GatewayApi$Peering.NONE);
        ArrayList<Object> pool = new ArrayList<>();
        HubLink link = null;
        DirectNode directNode = null;
        NodeRegistrar registrar = null;
        if (!relay) {
            // Model node: serves its hub only, over an outbound WebSocket to a
            // hubLink, via hub tokens, or by self-registering on a hub.
            notes.add("role: model node (serves its hub only" + (cfg.hubLink != null
                ? ", over an outbound WebSocket to " + cfg.hubLink + (cfg.listen ? "" : "; no inbound port") + ')'
                : cfg.hub == null ? ", via \"hub\": true tokens)" : ", self-registering over HTTPS)"));
            if (cfg.hubLink != null) {
                // A one-element holder lets the ticket verifier and servedName read the link
                // lazily even though both are built before it. It is filled after the link is
                // configured.
                var hubRef = new HubLink[1];
                if (cfg.direct) {
                    var ticketPart = TicketVerifier.PART;
                    var keys = new TicketVerifier(new GatewayCore$NodeInfo(hubRef, cfg, (byte) 0));
                    directNode = new DirectNode(cfg.directPort, keys, new DirectUsage(new File(dataDir, "direct-usage.json")));
                    notes.add("direct connections: on, port " + cfg.directPort + " (Wi-Fi / Ethernet only; tickets from the hub)");
                }
                var cachedAdvert = CoreHolder.json((Context) appContext.source);
                var lanCache = new File(dataDir, "hub-lan.json");
                var directGate = ProtectionGate.NODE;
                // Node-side sealing with a device key; without one the link
                // runs unsealed.
                NodeSealing sealing;
                try {
                    // The signer is loaded from dataDir, the parent of hub-lan.json. Any I/O,
                    // security or runtime failure turns sealing off instead of failing create.
                    Sealing$DeviceSigner signer = Helpers.load(lanCache.getParentFile());
                    sealing = new NodeSealing(signer, new GatewayCore$EpochClock((byte) 1));
                    log.line("sealing: on, device key " + sealing.shortFingerprint() + " (compare with the hub before pinning)");
                } catch (IOException | GeneralSecurityException | RuntimeException e) {
                    log.line("sealing: off (" + e.getMessage() + ")");
                    sealing = null;
                }
                // The API gets the same sealing as the link backend, possibly null.
                api.sealing = sealing;
                var linkContext = new GatewayCore$LinkBackend(sealing, cfg, lanCache, log, directGate, directNode, api, scheduler);
                // Hub-dispatched jobs run on a small bounded pool: one thread
                // per model slot (in flight and queued), at most 64.
                var callbackSlots = Math.max(1, Math.min(64, scheduler.ids().size() * (cfg.queueSize + 1)));
                var callbackScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory((byte) 3));
                // Core size equals maximum size and the queue is unbounded, so AbortPolicy rejects
                // only after shutdown. allowCoreThreadTimeOut lets threads that sit idle for 30 s
                // exit.
                var callbackExecutor = new ThreadPoolExecutor(callbackSlots, callbackSlots, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(), new NamedThreadFactory((byte) 4), new ThreadPoolExecutor.AbortPolicy());
                callbackExecutor.allowCoreThreadTimeOut(true);
                // Wraps the single-thread scheduler and the log; its schedule method runs tasks on
                // callbackScheduler.
                var sched = new GatewayCore$$ExternalSyntheticLambda16(callbackScheduler, log);
                // Both executors end up in linkThreads so that stop can shut them down.
                pool.add(callbackScheduler);
                pool.add(callbackExecutor);
                link = new HubLink(cfg.hubLink, new RunResult(version), linkContext, sched,
                    callbackExecutor, callbackSlots, new ProbeBench(new BackoffJitter(), (byte) 16), cfg.name, version, cachedAdvert);
                // Endpoints cached for a different hub URL are ignored, and an empty list is used
                // instead.
                var cfgLan = loadLan(lanCache, cfg.hubLink.url);
                synchronized (link) {
                    // Set under the link's lock; the failback interval is 120000 ms, which is two
                    // minutes.
                    link.lan = link.endpoints(cfgLan);
                    link.failbackMs = 120000L;
                }
                // The static is read once here, so setting it later does not reach this link.
                var discovery = lanDiscovery;
                if (discovery != null) link.discovery = discovery;
                hubRef[0] = link;
                api.servedName = new LazyValue(hubRef, (byte) 4);
                link.extension = recipeManager;
                // Direct-lane usage reports go out through the hub link.
                if (directNode != null)
                    directNode.usage.sender = new Forwarder(link);
            }
            // Independent of the hubLink branch, so a node can have both a hub link and a
            // registrar.
            if (cfg.hub != null) {
                // Random callback bearer the hub presents when it calls this node.
                var token = new byte[32];
                new SecureRandom().nextBytes(token);
                var h = new StringBuilder(64);
                // Each byte becomes two lower-case hex digits, high nibble first, giving 64
                // characters. For example, 0xA3 is -93 as a Java byte; (-93 >> 4) & 15 = 10 and
                // -93 & 15 = 3, so it becomes "a3".
                for (var b : token) h.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
                var callback = new MatcherMatchResult(h.toString());
                // handle checks bearer tokens against this callback when no stored token matches.
                api.hubCallback = callback;
                // The registrar gets the scheduler-backed NodeInfo, which reports capacity.
                registrar = new NodeRegistrar(cfg.hub, transport, cfg.name, version, callback,
                    new LazyValue(scheduler, (byte) 5),
                    new GatewayCore$NodeInfo(scheduler, cfg, (byte) 1));
            }
        }
        // Notes are logged once, before the core exists.
        for (var n : notes) log.line("note: " + n);
        var gateway = new GatewayCore(cfg, scheduler, api, metrics, peers, registrar, link, directNode, transport, discovered, notes);
        gateway.linkThreads.addAll(pool);
        return gateway;
    }

    /**
     * Starts the background threads: a timer for periodic housekeeping
     * (every 30 s, plus every 10 s with direct connections) and, when
     * needed, a poller for the configured peers (every 60 s) and the hub
     * self-registration (every 30 s). Runs once; later calls do nothing.
     */
    public final synchronized void start() {
        // A timer set by an earlier start or by stop makes this call a no-op.
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory((byte) 5));
        // A fixed delay counts from the end of each run, so a slow run pushes later runs back.
        timer.scheduleWithFixedDelay(new GatewayCore$PeriodicTask(this, (byte) 4), 30, 30, TimeUnit.SECONDS);
        // The poller exists only when it has work to do; both poller calls below are guarded by
        // the same conditions.
        var pollerNeeded = !((List<?>) peers.peers).isEmpty() || registrar != null;
        if (pollerNeeded) poller = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory((byte) 2));
        // Peer polling starts at once and repeats every 60 s.
        if (!((List<?>) peers.peers).isEmpty()) poller.scheduleWithFixedDelay(new GatewayCore$PeriodicTask(this, (byte) 1), 0, 60_000, TimeUnit.MILLISECONDS);
        // With direct connections, a second timer task runs every 10 s, the first time after 10 s.
        if (direct != null) timer.scheduleWithFixedDelay(new GatewayCore$PeriodicTask(this, (byte) 2), 10_000, 10_000, TimeUnit.MILLISECONDS);
        // Registration starts at once and repeats every 30 s.
        if (registrar != null) poller.scheduleWithFixedDelay(new GatewayCore$PeriodicTask(this, (byte) 3), 0, 30_000, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops everything start() and create() set going: the hub link, the timer and poller, the
     * link's callback threads and the model workers; loaded models are unloaded once idle and the
     * direct-lane usage records are saved. A stopped core is not started again.
     */
    public final void stop() {
        // The scheduler's shutdown flag is set before the link stops and before the executors are
        // shut down.
        scheduler.shutdown = true;
        if (hubLink != null) hubLink.stop();
        ScheduledExecutorService t, p;
        synchronized (this) {
            // A timer that is set makes a late start() do nothing.
            if (timer == null) timer = Executors.newSingleThreadScheduledExecutor();
            t = timer;
            p = poller;
        }
        // shutdownNow interrupts running tasks and drops queued ones; it is called outside the
        // lock.
        t.shutdownNow();
        if (p != null) p.shutdownNow();
        // create added every entry as an executor, so the cast holds.
        for (Object o : linkThreads) ((java.util.concurrent.ExecutorService) o).shutdownNow();
        for (ModelScheduler.Slot slot : scheduler.slots.values()) {
            slot.worker.shutdownNow();
            scheduler.unloadIfIdle(slot, "gateway stopping");
        }
        // Usage records are saved after the link and all executors have been stopped.
        if (direct != null) direct.usage.persist();
    }

    /**
     * LAN discovery handed to each hub link built afterwards, when set.
     */
    public static volatile Forwarder lanDiscovery;

    /**
     * Hands the node's own URL and certificate to the hub registrar and,
     * once the poller runs, queues a registration round right away. Does
     * nothing without a registrar.
     */
    public final void setSelf(String selfUrl, String selfCert) {
        var registrar = this.registrar;
        if (registrar == null) return;
        synchronized (registrar) {
            // The URL and the certificate change together under the registrar's lock.
            registrar.selfUrl = selfUrl;
            registrar.selfCert = selfCert;
        }
        Executor scheduler;
        synchronized (this) {
            // The poller is read under the same lock that start and stop use when writing it.
            scheduler = poller;
        }
        // A null URL is stored without triggering a round. Before start there is no poller, and
        // start's own registration task runs at once anyway.
        if (selfUrl != null && scheduler != null)
            try {
                // Any failure to queue the round, such as rejection by a shut-down poller, is
                // ignored.
                scheduler.execute(new TargetTask(registrar, (byte) 14));
            } catch (Exception ignored) {
            }
    }

    /**
     * Builds {"error":{"code":"unavailable","message":"paused by the owner's protections: " +
     * reason}}, reading the decision under the gate's lock.
     */
    public static String pausedJson(ProtectionGate gate) {
        try {
            OwnerProtections$Decision decision;
            synchronized (gate) {
                decision = gate.decision;
            }
            return new JSONObject().put("error", new JSONObject().put("code", "unavailable")
                .put("message", "paused by the owner's protections: " + decision.reason())).toString();
        } catch (JSONException e) {
            Fail.unchecked(e);
            return null;
        }
    }


    /**
     * Returns the cached LAN endpoints for hubUrl, or an empty list when the file is missing,
     * unreadable, not valid JSON or saved for another hub.
     */
    public static ArrayList loadLan(File cache, String hubUrl) {
        try {
            if (!cache.isFile()) return new ArrayList<>();
            var cached = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
            // optString gives "" for a missing "hub" key, so a file without one is discarded for
            // any non-empty hub URL.
            if (!hubUrl.equals(cached.optString("hub"))) return new ArrayList<>(); // another hub's list
            return NodeProtocol.lan(cached.optJSONArray("lan"));
        } catch (IOException | JSONException e) {
            return new ArrayList<>();
        }
    }
}
