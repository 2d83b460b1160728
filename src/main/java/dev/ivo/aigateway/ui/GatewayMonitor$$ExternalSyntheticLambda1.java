package dev.ivo.aigateway.ui;

// The monitor's pairing listener: PairingProgress.publish refreshes f$0 on each change.
public final /* synthetic */ class GatewayMonitor$$ExternalSyntheticLambda1 {
    public final /* synthetic */ GatewayMonitor f$0;

    public /* synthetic */ GatewayMonitor$$ExternalSyntheticLambda1(GatewayMonitor gatewayMonitor) {
        this.f$0 = gatewayMonitor;
    }
}
