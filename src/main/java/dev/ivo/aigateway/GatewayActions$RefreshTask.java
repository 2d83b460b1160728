/*
 * Picks its work by kind, and the target's type must match: a Context for kind 0, a
 * MarketRepository for every other kind (not only 4). Kind 0 prunes the store, snapshots its
 * entries, gathers the chosen keys into a JSON array, passes them to GatewayActions.confirmKeys
 * and then refreshes the monitor.
 */
package dev.ivo.aigateway;

import android.content.Context;

import dev.ivo.aigateway.pair.OfferedPublisherKeys$Entry;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.MarketRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;


import org.json.JSONArray;

/**
 * Refreshes by kind: 0 re-offers the stored publisher keys (force: every one, not only those in
 * state 1), 4 the market (force: even when fetched in the last 10 seconds).
 */
public final class GatewayActions$RefreshTask implements Runnable {
    public final byte kind;
    public final Object target;
    public final boolean force;

    public GatewayActions$RefreshTask(Object obj, boolean flag, byte kind) {
        this.kind = kind;
        target = obj;
        force = flag;
    }

    @Override public void run() {
        switch(kind) {
            case 0: {
                Context c = (Context) target;
                boolean all = force;
                MatcherMatchResult store = CoreHolder.store(c);
                // Prune against the trusted keys before asking.
                store.prune(CoreHolder.trusted(c));
                JSONArray keys = new JSONArray();
                ArrayList entries;
                synchronized (store) {
                    // The values are copied under the store's lock, so the loop below reads a
                    // snapshot and holds no lock while building the array.
                    entries = new ArrayList<>(((LinkedHashMap) store.groupValues_).values());
                }
                for (Object e : entries) {
                    OfferedPublisherKeys$Entry entry = (OfferedPublisherKeys$Entry) e;
                    if (all || entry.state == 1) keys.put(entry.key());
                }
                GatewayActions.confirmKeys(keys);
                GatewayMonitor.get().refresh();
                return;
            }
            default: {
                MarketRepository repo = (MarketRepository) target;
                boolean manual = force;
                // A fetch 5 seconds ago gives 5000, not over 10000, so only a forced refresh
                // fetches; exactly 10000 also skips, since the test is strict.
                if (manual || System.currentTimeMillis() - repo.lastFetchMs > 10_000L)
                    repo.refresh();
                return;
            }
        }
    }
}
