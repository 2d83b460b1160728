package dev.ivo.aigateway.ui;

// The monitor's pairing listener: PairingProgress.publish refreshes monitor on each change.
public final /* synthetic */ class GatewayMonitor$PairingListener {
    public final /* synthetic */ GatewayMonitor monitor;

    public /* synthetic */ GatewayMonitor$PairingListener(GatewayMonitor gatewayMonitor) {
        this.monitor = gatewayMonitor;
    }
}
