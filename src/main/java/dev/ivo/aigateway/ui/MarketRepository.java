/*
 * A single shared LiveData that loads this node's hub listings and today's earnings and publishes
 * them as Market$State. Network work runs on a dedicated handler thread. Becoming active posts a
 * refresh task, and going inactive cancels the pending tick. Each refresh re-posts the tick three
 * minutes later for as long as observers are active. refresh() derives the status from the hub
 * configuration, the link's node name and the hub's answers, and it keeps the last good data
 * through transient failures.
 */
package dev.ivo.aigateway.ui;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.LiveData;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.GatewayActions$RefreshTask;
import dev.ivo.aigateway.GatewayCore;
import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.HubMarketClient;
import dev.ivo.aigateway.TargetTask;
import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.peer.PeerAnswer;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MarketRepository extends LiveData<Market$State> {
    /**
     * Created lazily by get(); the field is volatile so that the double-checked lock publishes a
     * fully built repository.
     */
    public static volatile MarketRepository instance;
    public volatile boolean active;
    /**
     * While this is null, refresh() posts nothing and a save reports "not connected to the hub".
     */
    public volatile HubMarketClient hub;
    /**
     * Set at the end of every refresh, including one that posted nothing.
     */
    public volatile long lastFetchMs;
    // periodic refresh, posted on the worker handler
    public final TargetTask tick = new TargetTask(this, (byte) 21);
    public final Handler worker;

    public MarketRepository() {
        // Both the hub calls and the tick run on this thread, which keeps network calls off the
        // main thread.
        HandlerThread handlerThread = new HandlerThread("ui-market");
        handlerThread.start();
        this.worker = new Handler(handlerThread.getLooper());
    }

    public static MarketRepository get() {
        MarketRepository marketRepository = instance;
        if (marketRepository == null) {
            synchronized (MarketRepository.class) {
                if (instance == null) {
                    instance = new MarketRepository();
                }
                marketRepository = instance;
            }
        }
        return marketRepository;
    }

    @Override // androidx.lifecycle.LiveData
    public final void onActive() {
        // active is set before the post, so a refresh that runs afterwards schedules the next
        // tick.
        this.active = true;
        this.worker.post(new GatewayActions$RefreshTask(this, false, (byte) 4));
    }

    @Override // androidx.lifecycle.LiveData
    public final void onInactive() {
        this.active = false;
        // A refresh that is already running still finishes, but it sees active as false and does
        // not reschedule.
        this.worker.removeCallbacks(this.tick);
    }

    public final void refresh() {
        Market$State state;
        // Removing the pending tick first means a manual refresh never leaves two ticks queued.
        this.worker.removeCallbacks(this.tick);
        Map today = null;
        HubMarketClient hubMarketClient = this.hub;
        if (hubMarketClient != null) {
            Market$State previous = getValue();
            GatewayCore current = CoreHolder.current();
            HubEndpoint hubEndpoint = current == null ? null : current.config.hubLink;
            String httpBase = hubEndpoint == null ? null : hubEndpoint.httpBase();
            GatewayCore current2 = CoreHolder.current();
            HubLink hubLink = current2 == null ? null : current2.hubLink;
            String nodeName = hubLink != null ? hubLink.status().nodeName : null;
            if (httpBase == null) {
                state = Market$State.NOT_LINKED;
            } else if (nodeName == null) {
                // A hub base with no node name gives status 2 if nothing has been fetched yet;
                // otherwise it gives status 5 and keeps the earlier data.
                state = (previous == null || previous.fetchedAtMs <= 0) ? new Market$State(2, httpBase, null, null, null, 0L, 0.0d) : new Market$State(5, previous.hubBase, previous.node, previous.listings, previous.today, previous.fetchedAtMs, previous.feePercent);
            } else {
                try {
                    PeerAnswer call = hubMarketClient.call("/v1/listings", null);
                    int code = call.status;
                    if (code == 401 || code == 403) {
                        // An auth refusal gives status 4 with no data.
                        state = new Market$State(4, httpBase, nodeName, null, null, 0L, 0.0d);
                    } else if (code != 200) {
                        // Thrown so that the catch below handles a bad status the same way as a
                        // network failure.
                        throw new IOException("HTTP " + code + " " + error(call));
                    } else {
                        Map listings = Helpers.parseListings(call.body, nodeName);
                        try {
                            // A failed or non-200 earnings call is ignored, and the listings are
                            // still published.
                            PeerAnswer earnings = hubMarketClient.call("/v1/earnings?days=1", null);
                            if (earnings.status == 200) {
                                today = Helpers.parseEarnings(earnings.body, nodeName);
                            }
                        } catch (IOException | JSONException e) {
                        }
                        // keep the previous earnings of the same node when they could not be fetched
                        if (today == null && previous != null && nodeName.equals(previous.node)) {
                            today = previous.today;
                        }
                        double feePercent = 0.0d;
                        try {
                            // feePercent comes from the listings body and is 0 when it is missing
                            // or the body is not a JSON object.
                            feePercent = new JSONObject(call.body).optDouble("feePercent", 0.0d);
                        } catch (JSONException e) {
                        }
                        // Status 3 is stamped with the current time, and that stamp is what later
                        // fetchedAtMs > 0 checks test for.
                        state = new Market$State(3, httpBase, nodeName, listings, today, System.currentTimeMillis(), feePercent);
                    }
                } catch (IOException | JSONException | RuntimeException e) {
                    // The earlier data is reused only if it came from a real fetch for the same
                    // node and hub. For example, if the previous node was "a" and the current one
                    // is "b", status 5 is posted with empty data.
                    if (previous == null || previous.fetchedAtMs <= 0 || !nodeName.equals(previous.node) || !httpBase.equals(previous.hubBase)) {
                        state = new Market$State(5, httpBase, nodeName, null, null, 0L, 0.0d);
                    } else {
                        state = new Market$State(5, previous.hubBase, previous.node, previous.listings, previous.today, previous.fetchedAtMs, previous.feePercent);
                    }
                }
            }
            // postValue is used because this runs on the worker thread; LiveData delivers the
            // value on the main thread.
            postValue(state);
        }
        this.lastFetchMs = System.currentTimeMillis();
        if (this.active) {
            // The next refresh is scheduled 180000 ms (three minutes) later, and only while
            // observers are active.
            this.worker.postDelayed(this.tick, 180000L);
        }
    }

    /**
     * Saves one listing on the hub (a negative price keeps the price) and tells {@code done} how
     * it went; runs on the calling thread, which must not be the main one.
     */
    public final void setPrivatePrice(String model, long price, String visibility, Boolean enabled, Consumer<String> done) {
        new MarketListingSaveTask(this, model, price, visibility, enabled, done::accept).run();
    }

    /**
     * Returns the hub's error.message. It returns "" when the body is not JSON or has no error
     * object, because the resulting exception is caught.
     */
    public static String error(PeerAnswer answer) {
        try {
            return new JSONObject(answer.body).optJSONObject("error").optString("message");
        } catch (Exception e) {
            return "";
        }
    }
}
