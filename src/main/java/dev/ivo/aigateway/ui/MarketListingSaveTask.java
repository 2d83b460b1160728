/*
 * Sends one listing update to the hub and reports how it went. run() needs a hub client, a hub
 * HTTP base and a node name. It then posts a JSON body with the node, model, optional price,
 * visibility and enabled flag to /v1/listings. The callback receives null on success or an error
 * message otherwise. Only after a success does it call repository.refresh(), which runs on the
 * same thread.
 */
package dev.ivo.aigateway.ui;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.GatewayCore;
import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.HubMarketClient;
import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.peer.PeerAnswer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MarketListingSaveTask implements Runnable {
    public final PriceDialogCallback callback;
    /**
     * Unboxed while the body is built, so it must not be null.
     */
    public final Boolean enabled;
    public final String model;
    public final long price;
    public final MarketRepository repository;
    public final String visibility;

    public MarketListingSaveTask(MarketRepository marketRepository, String model, long price, String visibility, Boolean enabled, PriceDialogCallback priceDialogCallback) {
        this.repository = marketRepository;
        this.model = model;
        this.price = price;
        this.visibility = visibility;
        this.enabled = enabled;
        this.callback = priceDialogCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Read once into a local, so a concurrent change to the volatile field cannot switch
        // clients partway through the run.
        HubMarketClient hubMarketClient = repository.hub;
        String message;
        if (hubMarketClient != null) {
            GatewayCore current = CoreHolder.current();
            message = null;
            HubEndpoint hubEndpoint = current == null ? null : current.config.hubLink;
            String httpBase = hubEndpoint == null ? null : hubEndpoint.httpBase();
            if (httpBase != null) {
                GatewayCore current2 = CoreHolder.current();
                HubLink hubLink = current2 == null ? null : current2.hubLink;
                String nodeName = hubLink == null ? null : hubLink.status().nodeName;
                if (nodeName != null) {
                    try {
                        JSONObject body = new JSONObject();
                        GatewayCore current3 = CoreHolder.current();
                        HubLink hubLink2 = current3 == null ? null : current3.hubLink;
                        String node = hubLink2 == null ? null : hubLink2.status().nodeName;
                        JSONObject request = body.put("node", node).put("model", model);
                        // a negative price leaves the price unchanged
                        if (price >= 0) {
                            request.put("price", Helpers.amount(price));
                        }
                        request.put("visibility", visibility);
                        request.put("enabled", enabled.booleanValue());
                        PeerAnswer call = hubMarketClient.call("/v1/listings", request.toString());
                        int code = call.status;
                        // 401 and 403 report "FORBIDDEN". Any other non-200 code reports the hub's
                        // message; for example, 500 with {"error":{"message":"x"}} gives "HTTP
                        // 500: x".
                        if (code != 200) {
                            if (code == 401 || code == 403) {
                                message = "FORBIDDEN";
                            } else {
                                message = "HTTP " + call.status + ": " + MarketRepository.error(call);
                            }
                        }
                    } catch (IOException | JSONException e) {
                        // An exception without a message is reported by its class name, for
                        // example "IOException".
                        message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    }
                } else {
                    message = "not connected to the hub";
                }
            } else {
                message = "not connected to the hub";
            }
        } else {
            message = "not connected to the hub";
        }
        // The callback runs before the refresh, so the caller learns the result before the new
        // state is posted.
        callback.accept(message);
        if (message == null) {
            repository.refresh();
        }
    }
}
