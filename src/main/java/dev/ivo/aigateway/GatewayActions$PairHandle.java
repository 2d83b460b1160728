package dev.ivo.aigateway;

import dev.ivo.aigateway.pair.PairingPayload;

/** What an approved pairing needs besides its payload. */
public final class GatewayActions$PairHandle {
    /**
     * The source as passed to confirmPairing, where 3 is the pairing-request file.
     */
    public final PairingPayload payload;
    public final int source;

    public GatewayActions$PairHandle(PairingPayload payload, int source) {
        this.payload = payload;
        this.source = source;
    }
}
