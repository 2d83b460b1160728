package dev.ivo.aigateway.node;

import dev.ivo.aigateway.Fail;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One hub the node connects to: its wss:// URL, the bearer token and, when given, the SHA-256 of
 * the TLS certificate it must present (colons optional, case-insensitive).
 *
 * <p>{@link #of} validates strictly. Only {@code wss://} and {@code https://} are accepted; both
 * end up as a {@code wss://} URL.
 */
public final class HubEndpoint {
    public static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    public final String url;
    /** null when no certificate pin was given. */
    public final String certSha256;
    public final String token;

    public HubEndpoint(String url, String token, String certSha256) {
        this.url = url;
        this.token = token;
        this.certSha256 = certSha256;
    }

    public static HubEndpoint of(String url, String token, String certSha256) {
        URI uri;
        try {
            uri = new URI(url == null ? "" : url.trim());
        } catch (Exception e) {
            Fail.illegalArgument("url: not a URL");
            return null;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("wss") && !scheme.equals("https") || uri.getHost() == null) {
            Fail.illegalArgument("url: must be wss://<host>[:port][/path] or https://<host>[:port] (TLS is required)");
            return null;
        }
        // A query, fragment or user info is refused. rawPath: "a%3Fb" keeps its escapes instead
        // of growing a query.
        if (uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawUserInfo() != null) {
            Fail.illegalArgument("url: must not have a query, fragment or user info");
            return null;
        }
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty()
                || "/".equals(uri.getRawPath()) ? "/v1/nodes/connect" : uri.getRawPath();
        // Length alone lets a control character or a space ride in the bearer token.
        if (token == null || token.length() < 32) {
            Fail.illegalArgument("token: at least 32 characters");
            return null;
        }
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (c <= 0x20 || c >= 0x7f) {
                Fail.illegalArgument("token: whitespace or control characters");
                return null;
            }
        }
        if (certSha256 != null && !certSha256.trim().isEmpty()) {
            certSha256 = certSha256.replace(":", "").trim().toLowerCase(Locale.ROOT);
            if (!HEX64.matcher(certSha256).matches()) {
                Fail.illegalArgument("certSha256: 64 hex digits (colons allowed)");
                return null;
            }
        } else {
            certSha256 = null;
        }
        String host = uri.getHost();
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        String authority = "wss://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
        return new HubEndpoint(authority + path, token, certSha256);
    }

    /** The HTTPS base derived from the same URL. */
    public String httpBase() {
        // url is wss://host[:port]/path; everything before the next "/" after the scheme is the
        // authority.
        String rest = url.substring("wss://".length());
        int slash = rest.indexOf('/');
        return "https://" + (slash < 0 ? rest : rest.substring(0, slash));
    }

    @Override
    public String toString() {
        return url;
    }
}
