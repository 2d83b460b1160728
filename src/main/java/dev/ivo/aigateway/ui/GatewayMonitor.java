package dev.ivo.aigateway.ui;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.LiveData;

import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.peer.PeerDirectory;

/**
 * Builds the UI state on its own thread and publishes it only when its digest changed.
 */
public final class GatewayMonitor extends LiveData<UiState> {

    /**
     * Volatile, so the double-checked locking in get() never hands out a half-built instance.
     */
    public static volatile GatewayMonitor instance;

    public static GatewayMonitor get() {
        if (instance == null) {
            synchronized (GatewayMonitor.class) {
                if (instance == null) instance = new GatewayMonitor();
            }
        }
        return instance;
    }

    public volatile PeerDirectory source;

    /** Background thread the pulls run on. */
    public final Handler worker;
    {
        // This thread is never quit. It lives as long as the singleton.
        HandlerThread thread = new HandlerThread("ui-status");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /**
     * Read and written only inside tick, which always runs on the worker thread.
     */
    public String lastDigest;
    public volatile boolean active;
    public final Runnable tick = () -> {
        PeerDirectory s = source;
        if (s == null) return;
        GatewayInput input = s.collect();
        UiState state = ResultKt.present(input, PairingProgress.current);
        // The digest is the state's toString. A change that toString leaves out is never
        // published.
        String digest = String.valueOf(state);
        if (!digest.equals(lastDigest)) {
            lastDigest = digest;
            // postValue, because this runs off the main thread.
            postValue(state);
        }
    };

    /** Refreshes on pairing progress while observed. */
    public final GatewayMonitor$PairingListener pairingListener = new GatewayMonitor$PairingListener(this);

    @Override
    public final void onActive() {
        active = true;
        // addIfAbsent keeps a repeated onActive from registering the listener twice.
        PairingProgress.listeners.addIfAbsent(pairingListener);
        refresh();
    }

    @Override
    public final void onInactive() {
        active = false;
        PairingProgress.listeners.remove(pairingListener);
        worker.removeCallbacks(tick);
    }

    /** Runs a pull now, replacing one that is still queued. */
    public final void refresh() {
        // Removing first merges bursts of refreshes into one queued pull.
        worker.removeCallbacks(tick);
        worker.post(tick);
    }
}
