package dev.ivo.aigateway.pair;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/** One offered publisher key with its hub, offer time and state. */
public final class OfferedPublisherKeys$Entry {
    public final @NonNull String keyId;
    public final @NonNull String publicKey;
    public final String hub;
    public final long offeredAt;
    public final int state;

    public OfferedPublisherKeys$Entry(int state, long offeredAt, @NonNull String keyId,
            @NonNull String publicKey, String hub) {
        this.keyId = keyId;
        this.publicKey = publicKey;
        this.hub = hub;
        this.offeredAt = offeredAt;
        this.state = state;
    }

    /** The key as {keyId, publicKey}. */
    public final @NonNull JSONObject key() {
        try {
            // Only keyId and publicKey are included; hub, offeredAt and state stay out of the
            // JSON.
            return new JSONObject().put("keyId", keyId).put("publicKey", publicKey);
        } catch (JSONException e) {
            throw new AssertionError(e); // strings only; cannot happen
        }
    }
}
