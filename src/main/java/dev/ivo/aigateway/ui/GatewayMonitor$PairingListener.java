package dev.ivo.aigateway.ui;

// The monitor's pairing listener: PairingProgress.publish refreshes the monitor on each change.
public final class GatewayMonitor$PairingListener {
    public final GatewayMonitor monitor;

    public GatewayMonitor$PairingListener(GatewayMonitor monitor) {
        this.monitor = monitor;
    }
}
