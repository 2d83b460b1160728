package dev.ivo.aigateway;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import dev.ivo.aigateway.model.ModelTweaks;
import dev.ivo.aigateway.pair.PairingPayload;
import dev.ivo.aigateway.probe.DeviceProbe;
import dev.ivo.aigateway.probe.ProbeBench;
import dev.ivo.aigateway.recipe.RecipeFetcher;
import dev.ivo.aigateway.recipe.RecipeManager;
import dev.ivo.aigateway.runtime.RuntimeContext;
import dev.ivo.aigateway.trust.TrustedPublishers;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.PairingProgress;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process's one gateway core and the app-wide singletons around it. The services acquire the
 * core while they run and release it in onDestroy; the core is built on its own thread from
 * gateway.conf (app external files folder) with the model packages of files/packages and
 * files/models, and stopped when the last holder lets go. reload() replaces it with one built
 * from the current files.
 */
public final class CoreHolder {

    /** The pairing and start status line the screens show. */
    public static volatile String status;

    static final Object LOCK = new Object();
    static GatewayCore core;
    static String error;
    static int refs;
    static boolean building;
    /** Set by reload(): the core no longer matches the files and is rebuilt. */
    static boolean stale;
    static Context app;

    static GatewayLog log;
    static ConnectionPool vault;
    static MatcherMatchResult store;
    static RecipeManager recipes;

    private CoreHolder() {}

    public static GatewayCore current() {
        synchronized (LOCK) {
            return core;
        }
    }

    /** Why the last start failed, or null. */
    public static String error() {
        synchronized (LOCK) {
            return error;
        }
    }

    /** Holds the core while the caller runs; the first holder starts building it. */
    public static void acquire(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            app = appContext;
            refs++;
            if (building || core != null && !stale) return;
            building = true;
            error = null;
        }
        start(appContext);
    }

    /** Lets go of the core; the last holder stops it. */
    public static void release() {
        GatewayCore old;
        synchronized (LOCK) {
            if (refs > 0) refs--;
            if (refs > 0) return;
            old = core;
            core = null;
            error = null;
            stale = false;
            LOCK.notifyAll();
        }
        if (old != null) old.stop();
    }

    /** Waits up to {@code ms} for a running core; null on timeout or when the start failed. */
    public static GatewayCore await(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        synchronized (LOCK) {
            while (core == null && (building || error == null)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                LOCK.wait(left);
            }
            return core;
        }
    }

    /**
     * The files changed: build a new core from them. A running GatewayService is restarted so its
     * listeners and link come from the new core; otherwise the core is replaced in place.
     */
    public static void reload(Context context) {
        Context appContext = context.getApplicationContext();
        boolean rebuild;
        synchronized (LOCK) {
            app = appContext;
            stale = true;
            rebuild = refs > 0 && !building && !GatewayService.running;
            if (rebuild) building = true;
        }
        if (GatewayService.running) new GatewayActions$Maintenance(appContext, GatewayActions$Maintenance.RESTART_SERVICE).run();
        else if (rebuild) start(appContext);
    }

    /** Waits until a core other than {@code before} runs; throws on timeout or a failed start. */
    public static GatewayCore awaitReplaced(GatewayCore before, long ms) throws Exception {
        long deadline = System.currentTimeMillis() + ms;
        synchronized (LOCK) {
            while (core == null || core == before) {
                if (!building && error != null) throw new IllegalStateException(error);
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new TimeoutException("the gateway did not restart within " + ms / 1000 + " s");
                LOCK.wait(left);
            }
            return core;
        }
    }

    static void start(Context appContext) {
        new Thread(() -> build(appContext), "gateway-start").start();
    }

    static void build(Context appContext) {
        GatewayLog log = log(appContext);
        GatewayCore made = null;
        String failure = null;
        try {
            made = create(appContext);
            made.start();
            DeviceProbe.start(appContext);
        } catch (Throwable t) {
            failure = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        }
        GatewayCore old = null;
        GatewayCore unused = null;
        synchronized (LOCK) {
            building = false;
            if (refs == 0) {
                // Everyone let go while it was building.
                unused = made;
            } else {
                old = core;
                core = made;
                error = failure;
                stale = false;
            }
            LOCK.notifyAll();
        }
        if (unused != null) unused.stop();
        if (old != null && old != made) old.stop();
        log.line(failure == null ? "gateway core running" : "gateway did not start: " + failure);
        GatewayMonitor.get().refresh();
    }

    static GatewayCore create(Context appContext) throws Exception {
        GatewayLog log = log(appContext);
        GatewayCore.lanDiscovery = new Forwarder(new NsdHubDiscovery(appContext, log));
        RecipeManager manager = recipes(appContext);
        LinkedHashMap<String, ModelTweaks> tweaks;
        synchronized (manager.store) {
            tweaks = new LinkedHashMap<>((LinkedHashMap<String, ModelTweaks>) manager.store.groupValues_);
        }
        ConnectionPool vault = vault(appContext);
        File packages = new File(appContext.getFilesDir(), "packages");
        File bundled = new File(appContext.getFilesDir(), "models");
        packages.mkdirs();
        bundled.mkdirs();
        return GatewayCore.create(appContext.getFilesDir(), configDir(appContext), bundled, packages, appVersion(appContext),
                new RuntimeContext(appContext), new ProbeBench((byte) 0), new ProbeBench((byte) 1),
                new BitmapReleaseHook(), log, new LazyValue(appContext, (byte) 1),
                vault.get(), vault.pin(), tweaks, manager);
    }

    /** Where gateway.conf, its key store and the audit file live (the app's external files folder). */
    public static File configDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    public static File confFile(Context context) {
        return new File(configDir(context), "gateway.conf");
    }

    /** gateway.conf's text; throws when it is missing. */
    public static String readConf(Context context) throws IOException {
        return new String(Files.readAllBytes(confFile(context).toPath()), StandardCharsets.UTF_8);
    }

    public static String appVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "?" : name;
        } catch (Exception e) {
            return "?";
        }
    }

    public static GatewayLog log(Context context) {
        synchronized (LOCK) {
            if (log == null) log = new GatewayLog((byte) 0);
            return log;
        }
    }

    /** The node token and hub pin saved by pairing (prefs "vault"). */
    public static ConnectionPool vault(Context context) {
        synchronized (LOCK) {
            if (vault == null) vault = new ConnectionPool(context);
            return vault;
        }
    }

    /** The publisher keys the hub offered, waiting for the owner (files/offered-keys.json). */
    public static MatcherMatchResult store(Context context) {
        synchronized (LOCK) {
            if (store == null)
                store = new MatcherMatchResult(new File(context.getApplicationContext().getFilesDir(), "offered-keys.json"), (byte) 1);
            return store;
        }
    }

    /** The key ids gateway.conf trusts; empty without a readable config. */
    public static ArrayList trusted(Context context) {
        ArrayList<String> ids = new ArrayList<>();
        try {
            JSONArray list = new JSONObject(readConf(context)).optJSONArray("trustedPublishers");
            if (list != null) ids.addAll(TrustedPublishers.parse(list).keys.keySet());
        } catch (IOException | JSONException | RuntimeException e) {
            // No config or no valid list: nothing is trusted.
        }
        return ids;
    }

    public static RecipeManager recipes(Context context) {
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            if (recipes == null) {
                GatewayLog[] logs = new GatewayLog[1];
                recipes = new RecipeManager(new MatcherMatchResult(new File(appContext.getFilesDir(), "recipes.json"), (byte) 2),
                        new RecipeEnv(logs), new AutoApplyFlag(appContext),
                        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory((byte) 1)),
                        new ManagerListener(appContext));
                logs[0] = new GatewayLog(appContext, recipes);
                recipes.trustHandler = new TrustHandler(appContext);
                recipes.fetcher = new RecipeFetcher();
            }
            return recipes;
        }
    }

    /** Whether this gateway runs without an owner at the screen: the payload's setting, else the saved one. */
    public static boolean headless(Context context, PairingPayload payload) {
        if (payload != null && payload.headless != null) return payload.headless;
        return context.getApplicationContext().getSharedPreferences("pairing", 0).getBoolean("headless", false);
    }

    /** A headless gateway pairs from a pushed pairing-request.json without asking anyone. */
    public static void provisionHeadless(Context context) {
        Context appContext = context.getApplicationContext();
        if (!headless(appContext, null)) return;
        PairingPayload request;
        try {
            request = Helpers.takeRequest(configDir(appContext));
        } catch (Exception e) {
            failed(appContext, "pairing-request.json refused: " + e.getMessage());
            return;
        }
        if (request != null) GatewayActions.pair(appContext, request, 3);
    }

    /** Reports a pairing failure on the pairing screens and in the log. */
    public static void failed(Context context, String message) {
        status = message;
        log(context).line("pairing: " + message);
        PairingProgress.publish(new PairingProgress(7, false, null, null, null, null, null, 0L, 0, message));
    }

    /**
     * Forgets the pairing: serving stops, the node token and hub pin go, and so do gateway.conf and
     * the offered keys, which returns the app to its first screen.
     */
    public static void resetPairing(Context context) {
        Context appContext = context.getApplicationContext();
        GatewayActions.setServing(appContext, false);
        appContext.getSharedPreferences("vault", 0).edit().clear().commit();
        appContext.getSharedPreferences("pairing", 0).edit().clear().commit();
        confFile(appContext).delete();
        MatcherMatchResult offered = store(appContext);
        synchronized (offered) {
            ((LinkedHashMap) offered.groupValues_).clear();
            offered.save();
        }
        status = null;
        log(appContext).line("pairing: reset");
        PairingProgress.publish(PairingProgress.IDLE);
        GatewayMonitor.get().refresh();
    }

    /** Facts about this device, as the hub link's hello and the status screen show them. */
    public static JSONObject json(Context context) {
        try {
            JSONArray abis = new JSONArray();
            for (String abi : Build.SUPPORTED_ABIS) abis.put(abi);
            long ramMB = 0;
            ActivityManager am = context.getSystemService(ActivityManager.class);
            if (am != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                ramMB = info.totalMem / (1024 * 1024);
            }
            return new JSONObject().put("manufacturer", Build.MANUFACTURER).put("model", Build.MODEL)
                    .put("soc", Build.VERSION.SDK_INT >= 31 ? Build.SOC_MODEL : Build.HARDWARE)
                    .put("os", "Android " + Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
                    .put("ramMB", ramMB).put("cpus", Runtime.getRuntime().availableProcessors()).put("abi", abis)
                    .put("locale", Locale.getDefault().toLanguageTag());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
