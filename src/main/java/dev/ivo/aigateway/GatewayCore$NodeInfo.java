/*
 * Supplies one of two values, chosen by classId: the node's name, taken from the hub link once it
 * exists, or a JSON capacity report from the scheduler. create builds one of each, for the ticket
 * verifier and for the hub registrar.
 */
package dev.ivo.aigateway;

import dev.ivo.aigateway.config.GatewayConfig;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.sched.ModelScheduler;

import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With classId 0, target is the hub-link holder; any other classId treats target as the scheduler.
 */
public final class GatewayCore$NodeInfo implements Supplier, CapacitySource {
    public final byte classId;
    public final Object target;
    public final GatewayConfig cfg;

    public GatewayCore$NodeInfo(Object target, GatewayConfig config, byte classId) {
        this.classId = classId;
        this.target = target;
        this.cfg = config;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        Object result = null;
        switch (this.classId) {
            case 0: {
                // The node name the hub link reports, else the configured one.
                HubLink[] hubLinkArr = (HubLink[]) this.target;
                // The one-element array is filled only after create builds the link, so earlier
                // calls find null and use cfg.name.
                HubLink hubLink = hubLinkArr[0];
                if (hubLink != null) {
                    // nodeName is read under the link's lock.
                    synchronized (hubLink) {
                        result = hubLink.nodeName;
                    }
                }
                if (result == null) {
                    return cfg.name;
                }
                return result;
            }
            default: {
                // Capacity figures for the hub registration.
                ModelScheduler modelScheduler = (ModelScheduler) this.target;
                try {
                    JSONObject jSONObject = new JSONObject().put("memoryBudgetMB", modelScheduler.opts.memoryBudgetMB);
                    int usedMB;
                    // usedMB is read under the scheduler's lock; the budget and the queue size are
                    // fixed settings.
                    synchronized (modelScheduler) {
                        usedMB = modelScheduler.usedMB;
                    }
                    // cpus is the runtime's current processor count, so it can differ between
                    // calls.
                    result = jSONObject.put("memoryUsedMB", usedMB).put("queueSize", cfg.queueSize).put("cpus", Runtime.getRuntime().availableProcessors());
                } catch (JSONException e) {
                    Fail.unchecked(e);
                }
                return result;
            }
        }
    }
}
