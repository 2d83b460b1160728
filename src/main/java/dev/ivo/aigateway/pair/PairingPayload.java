package dev.ivo.aigateway.pair;

import dev.ivo.aigateway.Fail;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pairing code, parsed, so an unreadable one is refused at the door rather than turned
 * into a confusing HTTP error further down the line.
 *
 * <p>The code is a small versioned JSON document: the hub to talk to and the code for the
 * registration, plus optionally the publishers, the hub's certificate pin, the trusted
 * publishers and the {@code autoApplyRecipes} and {@code headless} settings.
 *
 * <p>Immutable.
 */
public final class PairingPayload {
  /**
   * Whole-string match: 4 to 32 upper-case letters or digits, checked only after of() has stripped
   * whitespace and dashes and upper-cased the code.
   */
  public static final Pattern CODE   = Pattern.compile("[A-Z0-9]{4,32}");
  /**
   * A publisher keyId is exactly 16 lower-case hex characters. parse lower-cases each entry before
   * matching.
   */
  public static final Pattern KEY_ID = Pattern.compile("[0-9a-f]{16}");
  public static final Pattern HEX64  = Pattern.compile("[0-9a-f]{64}"); // a SHA-256 fingerprint, lower-case hex

  /** The hub's base URL: https, lower-case host, trailing slashes dropped. */
  public final String hub;
  /** The registration code, upper-cased and without separators. Null for device authorization. */
  public final String code;
  /** Publisher keyIds, 16 hex characters each. */
  public final List<String> publishers;
  /** The hub's certificate fingerprint (lower-case hex SHA-256), to pin the TLS connection; null if the payload does not carry one. */
  public final String hubCertSha256;
  /** The trusted publishers as given in the payload; null when the payload does not carry them. */
  public final JSONArray trustedPublishers;
  /** The hub's auto-apply setting for recipes; null when the payload does not carry the setting. */
  public final Boolean autoApplyRecipes;
  /** The hub's headless setting; null when the payload does not carry the setting. */
  public final Boolean headless;
  /** True for a payload of a discovered hub rather than one from a pairing code. */
  public final boolean discovered;

  /**
   * Publishers are copied into an unmodifiable list, and null becomes the empty list. The
   * trusted-publishers array is kept as passed.
   */
  public PairingPayload(String hub, String code, ArrayList<String> publishers, String hubCertSha256, JSONArray trustedPublishers, Boolean autoApplyRecipes, Boolean headless, boolean discovered) {
    this.hub = hub; this.code = code;
    this.publishers = publishers == null ? Collections.<String>emptyList() : List.copyOf(publishers);
    this.hubCertSha256 = hubCertSha256;
    this.trustedPublishers = trustedPublishers;
    this.autoApplyRecipes = autoApplyRecipes;
    this.headless = headless;
    this.discovered = discovered;
  }

  @Override public String toString() {
    // Only the code's first character is shown, so the whole code stays out of logs and messages.
    return hub + (code == null ? " (device authorization)" : " (code " + code.charAt(0) + "…)");
  }

  /**
   * The payload as a form could type it: the hub must be an https URL without query,
   * fragment or user info; a bare host gets {@code https://}. With {@code deviceAuth} no code
   * is taken. Otherwise the code is returned upper-cased and without whitespace or dashes,
   * and must be four to 32 letters or digits. Null when refused.
   */
  public static PairingPayload of(String hub, String code, boolean deviceAuth) {
    String h = hub == null ? "" : hub.trim();
    if (!h.isEmpty() && !h.contains("://")) h = "https://" + h; // a bare host means https; other schemes get refused below
    URI hubUri;
    try { hubUri = new URI(h); } catch (Exception e) { Fail.illegalArgument("hub: not a URL"); return null; }
    if (!"https".equalsIgnoreCase(hubUri.getScheme()) || hubUri.getHost() == null) {
      Fail.illegalArgument("hub: must be an https:// URL");
      return null;
    }
    // The hub is a base URL: no query, fragment or user info, trailing slashes dropped.
    if (hubUri.getRawQuery() != null || hubUri.getRawFragment() != null || hubUri.getRawUserInfo() != null) {
      Fail.illegalArgument("hub: must not have a query, fragment or user info");
      return null;
    }
    // Every trailing slash goes, so both "/" and "//" become the empty path.
    String hubPath = hubUri.getRawPath() == null ? "" : hubUri.getRawPath().replaceAll("/+$", "");
    String hubBase = "https://" + hubUri.getHost().toLowerCase(Locale.ROOT) + (hubUri.getPort() > 0 ? ":" + hubUri.getPort() : "") + hubPath;
    // Device authorization ignores the code argument entirely.
    if (deviceAuth) return new PairingPayload(hubBase, null, null, null, null, null, null, false);
    // For example, "ab12 cd-34" becomes "AB12CD34".
    String codeStr = code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    if (!CODE.matcher(codeStr).matches()) {
      Fail.illegalArgument("code: 4–32 letters or digits");
      return null;
    }
    return new PairingPayload(hubBase, codeStr, null, null, null, null, null, false);
  }

  /** Null on anything unreadable; a payload version other than 1 is refused with an exception. */
  public static PairingPayload parse(String raw) {
    JSONObject o;
    try {
      o = new JSONObject(raw == null ? "" : raw.trim());
    } catch (JSONException e) {
      Fail.illegalArgument("pairing code is not JSON {\"v\":1,\"hub\",\"code\"}");
      return null;
    }
    // A missing "v" counts as version 1.
    if (o.optInt("v", 1) != 1)
      throw new IllegalArgumentException("pairing payload version " + o.opt("v") + " is not supported (update the app)");
    // A payload without a code means device authorization.
    String codeStr = o.optString("code", "").trim();
    // A blank or absent code means device authorization. Otherwise the code goes through the same
    // checks as a typed one.
    PairingPayload base = codeStr.isEmpty()
        ? PairingPayload.of(o.optString("hub", ""), null, true)
        : PairingPayload.of(o.optString("hub", ""), codeStr, false);
    Object pv = o.opt("trustedPublishers");
    if (pv != null && !(pv instanceof JSONArray)) { Fail.illegalArgument("trustedPublishers: must be a list"); return null; }
    // Publishers come as a single keyId or as a list of them.
    ArrayList<String> keys = new ArrayList<String>();
    Object pubs = o.opt("publishers");
    // A single keyId string is wrapped in a one-element list, so both shapes share the loop below.
    if (pubs instanceof String) pubs = new JSONArray().put(pubs);
    if (pubs != null) {
      if (!(pubs instanceof JSONArray)) { Fail.illegalArgument("publishers: must be a list of keyIds"); return null; }
      for (int i = 0; i < ((JSONArray) pubs).length(); i++) {
        String k = ((JSONArray) pubs).optString(i, "").trim().toLowerCase(Locale.ROOT);
        // The first bad entry refuses the whole payload, and no partial publisher list is kept.
        if (!KEY_ID.matcher(k).matches()) { Fail.illegalArgument("publishers[" + i + "]: a keyId is 16 hex characters"); return null; }
        keys.add(k);
      }
    }
    // Colon-separated fingerprints are accepted, the way openssl prints them.
    String hubCertSha256 = o.optString("hubCertSha256", "").replace(":", "").trim().toLowerCase(Locale.ROOT);
    // Empty after stripping means no pin. For example, "AB:CD:…" becomes "abcd…" before the
    // 64-character check.
    if (!hubCertSha256.isEmpty() && !HEX64.matcher(hubCertSha256).matches()) { Fail.illegalArgument("hubCertSha256: 64 hex characters"); return null; }
    // A setting becomes a Boolean only when its key is present, so an absent setting stays
    // distinguishable from false. A parsed payload is never marked discovered.
    return new PairingPayload(base.hub, base.code, keys, hubCertSha256.isEmpty() ? null : hubCertSha256,
        (JSONArray) pv,
        o.has("autoApplyRecipes") ? Boolean.valueOf(o.optBoolean("autoApplyRecipes")) : null,
        o.has("headless") ? Boolean.valueOf(o.optBoolean("headless")) : null,
        false);
  }
}
