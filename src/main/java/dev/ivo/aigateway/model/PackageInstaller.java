package dev.ivo.aigateway.model;

import com.google.zxing.WriterException;

import dev.ivo.aigateway.trust.TrustedPublishers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads model package files from the hub, authenticated with the node's token. Each file is streamed to disk
 * and through SHA-256 in one pass and checked against the hub's ETag and, when one is given, a signed hash.
 * A staged directory is moved over the live one by rename; if that fails the previous version is put back.
 */
public final class PackageInstaller {

    /** A lowercase SHA-256 hex digest. */
    public static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    public final OkHttpClient http;
    public final HttpUrl base;
    public final String token;
    public final File root;
    public final TrustedPublishers trusted;

    public PackageInstaller(OkHttpClient http, String hubBase, String token, File root,
                            TrustedPublishers trusted) {
        // HttpUrl.parse returns null for malformed or non-http(s) text. Rejecting that here keeps
        // every later request from building on a null base.
        HttpUrl url = HttpUrl.parse(hubBase);
        if (url == null) throw new IllegalArgumentException("hub base is not a URL: " + hubBase);
        this.http = http;
        this.base = url;
        this.token = token;
        this.root = root;
        this.trusted = trusted;
    }

    /**
     * Streams {@code name} of the hub directory {@code family}/{@code dir} to {@code dest}, hashing in the same
     * pass. The body is capped at {@code maxBytes} and must match the hub's ETag when it sent one. When
     * {@code signedSha} is given it must match too; without it, the ETag is the only checksum and must be present.
     * Returns the sha256 of the downloaded bytes.
     */
    public final String download(String family, String dir, String name, File dest, long maxBytes,
                                 String signedSha) throws WriterException, IOException {
        MessageDigest digest;
        try {
            // SHA-256 is required on every Java platform, so the catch below cannot fire.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        try (Response r = get(family, dir, name);
             ResponseBody body = r.body();
             InputStream in = body.source().inputStream();
             FileOutputStream out = new FileOutputStream(dest)) {
            // A missing ETag, or one that is not a sha256, becomes null rather than an error; the
            // signed hash then has to cover the file.
            String etag = etag(r.headers().get("ETag"));
            // contentLength is -1 when the size is unknown, so this early rejection only fires for
            // sized bodies.
            if (body.contentLength() > maxBytes)
                throw new WriterException(name + ": larger than " + maxBytes + " bytes");
            byte[] buf = new byte[65536];
            long got = 0;
            // On any throw, dest keeps the bytes written so far; it is not deleted here.
            for (int n; (n = in.read(buf)) > 0; ) {
                // The cap is checked before the chunk is hashed or written, so dest never holds
                // more than maxBytes.
                got += n;
                if (got > maxBytes) //chunked bodies have no advance size to check
                    throw new WriterException(name + ": larger than " + maxBytes + " bytes");
                digest.update(buf, 0, n);
                out.write(buf, 0, n);
            }
            out.flush();
            out.getFD().sync(); //durable before the directory is swapped in
            String actual = Hashing.hex(digest.digest());
            //two cross-checks on the same streamed bytes: the ETag catches a body that differs from what the
            //hub advertised, the signed hash binds the bytes to what the publisher signed
            if (etag != null && !etag.equals(actual))
                throw new WriterException(name + ": does not match the hub's ETag ("
                        + abbrev(etag) + " vs " + abbrev(actual) + ")");
            // When both an ETag and a signed hash are present, both must match. The ETag is
            // checked first, so its mismatch is the one reported.
            if (signedSha != null) {
                if (!signedSha.equals(actual))
                    throw new WriterException(name + ": sha256 mismatch (signed " + abbrev(signedSha)
                            + ", downloaded " + abbrev(actual) + ")");
            } else if (etag == null) {
                // The bytes are on disk but never returned as verified without at least one
                // checksum.
                throw new WriterException(name + ": no checksum (neither a signed hash nor an ETag from the hub)");
            }
            return actual;
        }
    }

    /** GETs {@code v1/packages/<family>/<dir>/<name>} from the hub; anything but HTTP 200 is refused. */
    public final Response get(String family, String dir, String name) throws WriterException {
        // Each addPathSegment call encodes its own segment, so a slash inside family, dir or name
        // stays in that segment.
        Request req = new Request.Builder()
                .url(base.newBuilder()
                        .addPathSegment("v1").addPathSegment("packages")
                        .addPathSegment(family).addPathSegment(dir).addPathSegment(name)
                        .build())
                .header("Authorization", "Bearer " + token)
                .build();
        Response r;
        try {
            // On success the open Response is returned and the caller must close it; download does
            // so with try-with-resources.
            r = http.newCall(req).execute();
        } catch (IOException e) { //DNS / connect / TLS-level failure
            throw new WriterException(name + ": download failed: " + e.getMessage());
        }
        // Closing before throwing releases the connection; the status code can still be read
        // afterwards.
        if (r.code() != 200) {
            r.close();
            int code = r.code();
            String hint = code == 404 ? " (package not on the hub)"
                    : code == 401 || code == 403 ? " (node token refused)" : "";
            throw new WriterException(name + ": hub answered HTTP " + code + hint);
        }
        return r;
    }

    /** The bare sha256 of an ETag, or null if it is not one. Accepts weak ({@code W/}) and {@code sha256:} forms. */
    public static String etag(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        // For example, W/"SHA256:<64 hex>" loses W/ and the quotes, is lowercased, then loses the
        // prefix. Lowercasing first lets an uppercase prefix match too.
        if (s.startsWith("W/")) s = s.substring(2);
        s = s.replace("\"", "").toLowerCase(Locale.ROOT);
        if (s.startsWith("sha256:")) s = s.substring(7);
        return HEX64.matcher(s).matches() ? s : null;
    }

    /**
     * The labels file's sha256 from a parsed manifest: {@code output.labelsSha256} if it is a valid digest,
     * otherwise the {@code sha256} of the {@code files[]} entry named {@code labelsName}, or null.
     */
    public static String labelsSha(Map<?, ?> manifest, String labelsName) {
        // A valid output.labelsSha256 wins even if files[] lists the same name. An invalid one
        // falls through to files[], where the first entry with the name and a valid digest wins.
        Object output = manifest.get("output");
        if (output instanceof Map) {
            Object sha = ((Map<?, ?>) output).get("labelsSha256");
            if (sha instanceof String && HEX64.matcher((String) sha).matches()) return (String) sha;
        }
        Object files = manifest.get("files");
        if (files instanceof List && labelsName != null) {
            for (Object f : (List<?>) files) {
                if (f instanceof Map) {
                    Map<?, ?> entry = (Map<?, ?>) f;
                    Object sha = entry.get("sha256");
                    if (labelsName.equals(entry.get("name")) && sha instanceof String
                            && HEX64.matcher((String) sha).matches()) return (String) sha;
                }
            }
        }
        return null;
    }

    /** The first 12 hex chars — enough to tell two digests apart by eye. */
    public static String abbrev(String sha) {
        // A 64-char digest shows as 12 chars plus "…"; strings of 12 chars or fewer come back
        // whole.
        return sha.length() > 12 ? sha.substring(0, 12) + "…" : sha;
    }

    /** Moves the verified {@code staging} dir over {@code target}, keeping {@code target} intact on failure. */
    public static void swap(File staging, File target) throws IOException {
        File displaced = null;
        if (target.exists()) { //a user might re-download over an existing version
            // The nanoTime suffix keeps this name apart from any earlier .old- leftover in the
            // same parent.
            displaced = new File(target.getParentFile(), ".old-" + target.getName() + "-" + System.nanoTime());
            // If this move fails, the exception leaves target where it was and staging untouched.
            move(target, displaced);
        }
        try {
            move(staging, target);
        } catch (IOException e) {
            if (displaced != null) {
                try {
                    // A failed restore is swallowed, so the caller sees the original move error.
                    move(displaced, target); //containment: the old version comes back
                } catch (IOException ignore) {
                }
            }
            throw e;
        }
        // The old tree is deleted only once staging sits at target.
        if (displaced != null) deleteTree(displaced);
    }

    public static void move(File from, File to) throws IOException {
        try {
            // Neither branch passes REPLACE_EXISTING, so the move fails if `to` exists; swap moves
            // the old target aside first. The fallback move may not be atomic.
            java.nio.file.Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            java.nio.file.Files.move(from.toPath(), to.toPath());
        }
    }

    public static void deleteTree(File f) {
        // Failed deletes are ignored, so a directory with an undeletable child stays behind.
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
