package dev.ivo.aigateway.ui;

import dev.ivo.aigateway.GatewayActions;

/** The device-code screen's pairing buttons. */
public final class PairingController {

    public static final PairingController INSTANCE = new PairingController();

    public static PairingController get() {
        return INSTANCE;
    }

    /** Stops the running pairing. */
    public void cancel() {
        GatewayActions.cancelPairing();
    }

    /** Leaves a finished or failed pairing's screen. */
    public void confirm() {
        GatewayActions.dismissPairing();
    }

    /** On back: a code still being requested or shown is cancelled, anything else dismissed. */
    public void resetIfAbandoned() {
        int phase = PairingProgress.current.phase;
        if (phase == PairingProgress.Phase.REQUESTING || phase == PairingProgress.Phase.WAITING) cancel();
        else confirm();
    }
}
