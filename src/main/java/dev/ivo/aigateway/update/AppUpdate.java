package dev.ivo.aigateway.update;

import dev.ivo.aigateway.model.Hashing;
import dev.ivo.aigateway.node.HubEndpoint;
import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.trust.CanonicalJson;
import dev.ivo.aigateway.trust.Ed25519;
import dev.ivo.aigateway.trust.TrustedPublishers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The app-update manifest ({@code /updates/manifest.json}) and the verified download. The
 * manifest is a JSON object {version, versionCode, url, size, sha256, notes} signed like a model
 * manifest (a "signature" {keyId, sig} over the canonical JSON of the rest) by a trusted
 * publisher; url is a path on the hub. An offer is made only for a versionCode above this build's.
 */
public final class AppUpdate {

    /** This build's version code, as the manifest's android:versionCode says. */
    public static final int VERSION_CODE = 2010;
    static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");

    private AppUpdate() {}

    /** A newer signed release. */
    public static final class Offer {
        public final String version;
        public final int versionCode;
        public final String url;
        public final long size;
        public final String sha256;
        public final String notes;
        public final String keyId;

        public Offer(String version, int versionCode, String url, long size, String sha256, String notes, String keyId) {
            this.version = version;
            this.versionCode = versionCode;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
            this.notes = notes;
            this.keyId = keyId;
        }

        @Override public String toString() {
            return version + " (" + versionCode + ")";
        }
    }

    /** A manifest that is not signed by a trusted publisher, or not well-formed. */
    public static final class UpdateException extends Exception {
        public UpdateException(String message) {
            super(message);
        }
    }

    /** The offer in a signed manifest; null when it is not newer than this build. */
    public static Offer check(String json, TrustedPublishers trusted) throws UpdateException {
        Map<String, Object> doc;
        try {
            doc = Ed25519.parseObject(json);
        } catch (CanonicalJson.JsonException e) {
            throw new UpdateException("update manifest is not JSON: " + e.getMessage());
        }
        String keyId;
        try {
            keyId = trusted.verify(doc);
        } catch (TrustedPublishers.SignatureException e) {
            throw new UpdateException("update manifest: " + e.getMessage());
        }
        Object version = doc.get("version"), code = doc.get("versionCode"), url = doc.get("url"),
                size = doc.get("size"), sha = doc.get("sha256"), notes = doc.get("notes");
        if (!(version instanceof String) || code == null || !(url instanceof String) || size == null
                || !(sha instanceof String) || !HEX64.matcher((String) sha).matches() || !((String) url).startsWith("/")) {
            throw new UpdateException("update manifest: version, versionCode, url (a path), size and sha256 are required");
        }
        int versionCode;
        long bytes;
        try {
            versionCode = Integer.parseInt(code.toString());
            bytes = Long.parseLong(size.toString());
        } catch (NumberFormatException e) {
            throw new UpdateException("update manifest: versionCode and size must be whole numbers");
        }
        if (versionCode <= VERSION_CODE) return null;
        return new Offer((String) version, versionCode, (String) url, bytes, (String) sha,
                notes instanceof String ? (String) notes : "", keyId);
    }

    /**
     * Downloads the APK into {@code dir}, at most the offered size, with the node's token and the
     * hub's pin, and checks size and SHA-256; {@code progress} hears the bytes so far.
     */
    public static File downloadVerified(String url, Offer offer, HubEndpoint link, File dir, LongConsumer progress) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File part = new File(dir, "update.apk.part");
        File apk = new File(dir, "update.apk");
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + link.token).build();
        long total = 0;
        try (Response response = RunResult.httpClient(link).newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) throw new IOException("HTTP " + response.code());
            try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    total += n;
                    if (total > offer.size) throw new IOException("larger than the offered " + offer.size + " bytes");
                    sha.update(buf, 0, n);
                    out.write(buf, 0, n);
                    progress.accept(total);
                }
                out.getFD().sync();
            }
        }
        if (total != offer.size) throw new IOException("size " + total + " differs from the offered " + offer.size);
        String got = Hashing.hex(sha.digest());
        if (!got.equals(offer.sha256)) throw new IOException("sha256 mismatch (signed " + offer.sha256.substring(0, 12) + "…, downloaded " + got.substring(0, 12) + "…)");
        Files.move(part.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }
}
