package dev.ivo.aigateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.MarketRepository;
import dev.ivo.aigateway.ui.PairingProgress;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import standin.keystore.AndroidKeyStoreProvider;

/**
 * Plays the device's part for the app under Robolectric, the way Android would and no more: the
 * app's files from a folder, the AndroidKeyStore stand-in, an Ethernet network whose link carries
 * 127.0.0.1, the sticky battery state, and the services the app starts and stops. Used by the
 * launcher and the tests.
 */
public final class DeviceHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The one network; its id is the Ethernet type, which Robolectric's active network is looked up by. */
    public final Network ethernet = ShadowNetwork.newInstance(ConnectivityManager.TYPE_ETHERNET);
    final Set<ConnectivityManager.NetworkCallback> told = new HashSet<>();
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    public DeviceHost() {
        AndroidKeyStoreProvider.register();
        // A new app process: the holder's singletons of an earlier one are gone.
        synchronized (CoreHolder.LOCK) {
            CoreHolder.core = null;
            CoreHolder.refs = 0;
            CoreHolder.building = false;
            CoreHolder.error = null;
            CoreHolder.stale = false;
            CoreHolder.log = null;
            CoreHolder.vault = null;
            CoreHolder.store = null;
            CoreHolder.recipes = null;
        }
        // ...and so are the screens': the old monitor reads no old activity and a new one serves, no
        // pairing runs, no prompt waits.
        GatewayMonitor.get().source = null;
        GatewayMonitor.instance = null;
        Thread pairing = GatewayActions.pairing;
        if (pairing != null && pairing.isAlive()) {
            GatewayActions.cancelPairing();
            try {
                pairing.join(10_000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // An earlier test's work on the IO thread is done first: a new process has none.
        try {
            GatewayActions.IO.submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        PairingProgress.publish(PairingProgress.IDLE);
        synchronized (GatewayActions.PROMPTS) {
            GatewayActions.PROMPTS.clear();
        }
        GatewayActions.HEAD.setValue(null);
        GatewayActions.fileAsked = false;
        GatewayActions.RECOVERY_TRIED.set(false);
        AppUpdater.instance = null;
        MarketRepository.instance = null;
        battery(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).addNetwork(ethernet, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkCapabilities(ethernet, capabilities());
        shadowOf(cm).setLinkProperties(ethernet, linkProperties());
    }

    /**
     * Copies the app's files from {@code from}: gateway.conf, gateway.p12 and pairing files into
     * the external files folder, packages/ into files/packages, models/ into files/models, and
     * protections.json as the owner's saved protection rules.
     */
    public DeviceHost install(File from) throws IOException {
        File external = app.getExternalFilesDir(null);
        for (String name : new String[] {"gateway.conf", "gateway.p12", "pairing-request.json", "pairing-reset"}) {
            File f = new File(from, name);
            if (f.isFile()) Files.copy(f.toPath(), new File(external, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File rules = new File(from, "protections.json");
        if (rules.isFile()) app.getSharedPreferences("protections", 0).edit()
                .putString("rules", new String(Files.readAllBytes(rules.toPath()), java.nio.charset.StandardCharsets.UTF_8)).commit();
        copyTree(new File(from, "packages").toPath(), new File(app.getFilesDir(), "packages").toPath());
        copyTree(new File(from, "models").toPath(), new File(app.getFilesDir(), "models").toPath());
        return this;
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The sticky ACTION_BATTERY_CHANGED, as Android keeps it: a battery, plugged in or not. */
    public void battery(boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        app.sendStickyBroadcast(intent);
    }

    /**
     * One turn of the device: runs what is posted to the main thread, creates or destroys the
     * services the app started or stopped, and shows the Ethernet network to every network
     * callback registered since the last turn.
     */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Stops before starts, so a restart (stop, then start) ends with the service running.
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = running.remove(stopped.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (running.containsKey(name)) running.get(name).startCommand(0, 1);
            else running.put(name, Robolectric.buildService(serviceClass(name), started).create().startCommand(0, 1));
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (!told.add(cb)) continue;
            cb.onAvailable(ethernet);
            cb.onCapabilitiesChanged(ethernet, capabilities());
            cb.onLinkPropertiesChanged(ethernet, linkProperties());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until {@code done} holds or {@code ms} pass. */
    public boolean pumpUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            pump();
            Thread.sleep(50);
        }
        return true;
    }

    /** Stops every service the app still runs, as Android does when the app goes. */
    public void shutdown() {
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
        running.clear();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    NetworkCapabilities capabilities() {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        return caps;
    }

    LinkProperties linkProperties() {
        try {
            LinkProperties lp = new LinkProperties();
            LinkAddress address = ReflectionHelpers.callConstructor(LinkAddress.class,
                    ClassParameter.from(InetAddress.class, InetAddress.getByName("127.0.0.1")),
                    ClassParameter.from(int.class, 8));
            ReflectionHelpers.callInstanceMethod(lp, "addLinkAddress", ClassParameter.from(LinkAddress.class, address));
            return lp;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
