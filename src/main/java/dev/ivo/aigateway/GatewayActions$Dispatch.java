package dev.ivo.aigateway;

import android.content.Context;
import android.os.Handler;

import com.google.zxing.client.android.AmbientLightManager;
import com.google.zxing.client.android.InactivityTimer;
import com.journeyapps.barcodescanner.camera.CameraInstance;

import dev.ivo.aigateway.pair.OfferedPublisherKeys$Entry;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.MarketRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kotlin.text.MatcherMatchResult;

import org.json.JSONArray;

/**
 * Small jobs selected by kind. o and f mean something different in each case.
 */
public final class GatewayActions$Dispatch implements Runnable {
    public final byte kind;
    public final Object o;
    public final boolean f;

    public GatewayActions$Dispatch(Object obj, boolean flag, byte kind) {
        this.kind = kind;
        o = obj;
        f = flag;
    }

    @Override public void run() {
        switch(kind) {
            case 0: {
                Context c = (Context) o;
                boolean all = f;
                MatcherMatchResult store = CoreHolder.store(c);
                // Prune against the trusted keys before asking.
                store.prune(CoreHolder.trusted(c));
                JSONArray keys = new JSONArray();
                ArrayList entries;
                synchronized (store) {
                    entries = new ArrayList<>(((LinkedHashMap) store.groupValues_).values());
                }
                for (Object e : entries) {
                    OfferedPublisherKeys$Entry entry = (OfferedPublisherKeys$Entry) e;
                    // With all set, every stored offer is queued again. Otherwise only entries in
                    // state 1 are.
                    if (all || entry.state == 1) keys.put(entry.key());
                }
                GatewayActions.confirmKeys(keys);
                GatewayMonitor.get().refresh();
                return;
            }
            case 1:
                ((AmbientLightManager) o).cameraManager.setTorch(f);
                return;
            case 2: {
                GatewayService$1 listener = (GatewayService$1) o;
                boolean onBattery = f;
                InactivityTimer slot = ((InactivityTimer) listener.this$0);
                slot.onBattery = onBattery;
                // Only while registered: pending callbacks are cleared, and the callback is
                // re-posted after 300000 ms (5 minutes) only when on battery.
                if (slot.registered) {
                    Handler h = slot.handler;
                    h.removeCallbacksAndMessages(null);
                    if (slot.onBattery)
                        h.postDelayed(slot.callback, 300000L);
                }
                return;
            }
            case 3:
                ((CameraInstance) o).cameraManager.setTorch(f);
                return;
            default: {
                MarketRepository repo = (MarketRepository) o;
                boolean manual = f;
                // Fetches at most once per 10 seconds unless the call was manual.
                if (manual || System.currentTimeMillis() - repo.lastFetchMs > 10_000L)
                    repo.tick$1();
                return;
            }
        }
    }
}
