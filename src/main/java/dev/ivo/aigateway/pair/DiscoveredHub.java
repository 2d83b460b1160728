package dev.ivo.aigateway.pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One discovered hub: its certificate fingerprint and where it listens.
 * Immutable.
 */
public final class DiscoveredHub {

    /**
     * Lowercase only, so an uppercase fingerprint does not match. Use matcher(...).matches(),
     * because find() would also accept a longer string that contains 64 hex digits.
     */
    public static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    public final @NonNull String name;        // operator label
    public final @NonNull String certSha256;  // hex SHA-256 of the hub's certificate
    public final @NonNull String publicUrl;   // how this hub presents itself
    public final int port;
    public final @NonNull List<String> addrs; // dialable addresses; the first is used by pairUrl()

    public DiscoveredHub(@NonNull String name, @NonNull String certSha256, @NonNull String publicUrl,
                  int port, @NonNull ArrayList<String> addrs) {
        this.name = name;
        this.certSha256 = certSha256;
        this.publicUrl = publicUrl;
        this.port = port;
        // This is a read-only view and not a copy, so the caller must not change the list after
        // passing it in.
        this.addrs = Collections.unmodifiableList(addrs);
    }

    /** Uppercase, in dash-separated groups of four when it is 64 hex digits long;
     *  ':' and '-' separators in the input are ignored. */
    public static @NonNull String fingerprint(@Nullable String certSha256) {
        String hex = certSha256 == null ? "" : certSha256.replace(":", "").replace("-", "").toUpperCase(Locale.ROOT);
        // Null becomes "". Any other length comes back uppercased with its separators removed but
        // not grouped.
        if (hex.length() != 64) return hex; // render as-is
        StringBuilder sb = new StringBuilder();
        // The result is 16 groups of 4 and 79 characters long, e.g. "AB12CD34…" becomes
        // "AB12-CD34-…".
        for (int i = 0; i < 64; i += 4) sb.append(i == 0 ? "" : "-").append(hex, i, i + 4);
        return sb.toString();
    }

    /** A name fit to display: set, at most 63 UTF-8 bytes, and free of
     *  control, bidirectional-formatting and replacement characters. */
    public static boolean safeName(@Nullable String name) {
        // The limit counts bytes, not chars: 21 three-byte characters already reach 63. An empty
        // name passes.
        if (name == null || name.getBytes(StandardCharsets.UTF_8).length > 63) return false;
        // Stepping by code point checks a surrogate pair as one character, so emoji pass.
        for (int i = 0, cp; i < name.length(); i += Character.charCount(cp)) {
            cp = name.codePointAt(i);
            if (cp < 0x20 || cp == 0x7F || (cp >= 0x80 && cp <= 0x9F)
                    || cp == 0x061C || cp == 0x200E || cp == 0x200F
                    || (cp >= 0x202A && cp <= 0x202E) || (cp >= 0x2066 && cp <= 0x2069)
                    || cp == 0xFFFD) return false;
        }
        return true;
    }

    /** The HTTPS address of the first address. IPv6 literals are bracketed
     *  per RFC 3986. */
    public final @NonNull String pairUrl() {
        // Throws IndexOutOfBoundsException when addrs is empty.
        String host = addrs.get(0);
        if (host.contains(":")) host = "[" + host + "]";
        return "https://" + host + ":" + port;
    }

    @Override public final @NonNull String toString() {
        return fingerprint(certSha256) + " at " + String.join(", ", addrs) + " name \"" + name + "\"";
    }
}
