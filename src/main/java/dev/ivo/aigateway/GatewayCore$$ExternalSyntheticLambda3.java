package dev.ivo.aigateway;

import dev.ivo.aigateway.config.GatewayConfig;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.sched.ModelScheduler;

import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With classId 0, f$0 is the hub-link holder; any other classId treats f$0 as the scheduler.
 */
public final /* synthetic */ class GatewayCore$$ExternalSyntheticLambda3 implements Supplier, CapacitySource {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ GatewayConfig f$1;

    public /* synthetic */ GatewayCore$$ExternalSyntheticLambda3(Object target, GatewayConfig config, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
        this.f$1 = config;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        Object result = null;
        switch (this.$r8$classId) {
            case 0: {
                // The node name the hub link reports, else the configured one.
                HubLink[] hubLinkArr = (HubLink[]) this.f$0;
                GatewayConfig gatewayConfig = this.f$1;
                // Null before create assigns the link, and then the configured name is returned.
                HubLink hubLink = hubLinkArr[0];
                if (hubLink != null) {
                    synchronized (hubLink) {
                        result = hubLink.nodeName;
                    }
                }
                if (result == null) {
                    return gatewayConfig.name;
                }
                return result;
            }
            default: {
                // Capacity figures for the hub registration.
                ModelScheduler modelScheduler = (ModelScheduler) this.f$0;
                GatewayConfig gatewayConfig = this.f$1;
                try {
                    JSONObject jSONObject = new JSONObject().put("memoryBudgetMB", modelScheduler.opts.memoryBudgetMB);
                    int usedMB;
                    // usedMB is read under the scheduler lock; the budget and queue size come from
                    // fixed options and config.
                    synchronized (modelScheduler) {
                        usedMB = modelScheduler.usedMB;
                    }
                    result = jSONObject.put("memoryUsedMB", usedMB).put("queueSize", gatewayConfig.queueSize).put("cpus", Runtime.getRuntime().availableProcessors());
                } catch (JSONException e) {
                    // Returns null if the JSON cannot be built.
                    Fail.unchecked(e);
                }
                return result;
            }
        }
    }
}
