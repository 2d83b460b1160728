package dev.ivo.aigateway.pair;

import androidx.annotation.Nullable;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The durable record of which hub this server is paired with: the origin it
 * paired at, the origin its link points to, and the pinned certificate, if any.
 */
public final class HubPin {

    public final @Nullable String pairOrigin;
    public final @Nullable String linkOrigin;
    /** Hex SHA-256 of the hub's certificate; null when none is pinned. */
    public final @Nullable String certSha256;

    /** Mode 1 keeps both origins as given; any other mode reduces them with {@link #origin}. */
    public HubPin(@Nullable String pairOrigin, @Nullable String linkOrigin, @Nullable String certSha256,
                  byte mode) {
        // fromJson passes 0, so origins read back from storage are always reduced.
        if (mode == 1) {
            this.pairOrigin = pairOrigin;
            this.linkOrigin = linkOrigin;
        } else {
            this.pairOrigin = origin(pairOrigin);
            this.linkOrigin = origin(linkOrigin);
        }
        this.certSha256 = certSha256;
    }

    /** Refuses a hub URL or certificate that differs from the stored pin;
     *  without a readable pin there is nothing to check. */
    public static void checkLink(@Nullable String pinJson, @Nullable String hubUrl, @Nullable String certSha256)
            throws HubPin$RepointException {
        HubPin pin = fromJson(pinJson);
        if (pin == null) return;
        String hubOrigin = origin(hubUrl);
        if (hubOrigin == null || !hubOrigin.equals(pin.linkOrigin)) {
            throw new HubPin$RepointException("hub.url " + hubOrigin + " is not the paired hub " + pin.linkOrigin
                    + " (reset the pairing to change hubs)");
        }
        // An exact string compare, so case and separators must match the pinned value.
        if (pin.certSha256 != null && !pin.certSha256.equals(certSha256)) {
            throw new HubPin$RepointException("hub.certSha256 differs from the certificate pinned at pairing (reset the pairing to change it)");
        }
    }

    public static @Nullable HubPin fromJson(@Nullable String json) {
        // Without a pin, checkLink accepts any hub and certificate.
        if (json == null || json.isEmpty()) return null;
        try {
            JSONObject pin = new JSONObject(json);
            // A missing or empty certSha256 means the certificate is not pinned.
            String cert = pin.optString("certSha256", "");
            return new HubPin(pin.optString("pair", null), pin.optString("link", null),
                    cert.isEmpty() ? null : cert, (byte) 0);
        } catch (JSONException e) {
            return null; // unparsable JSON is no pin
        }
    }

    /** "https://" + lowercase host [+ ":" + port unless 443] of a URL; null if it has no host. */
    public static @Nullable String origin(@Nullable String url) {
        if (url == null || url.trim().isEmpty()) return null;
        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() == null) return null;
            int port = uri.getPort();
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (port > 0 && port != 443 ? ":" + port : "");
        } catch (Exception e) { // any parse failure means no origin
            return null;
        }
    }
}
