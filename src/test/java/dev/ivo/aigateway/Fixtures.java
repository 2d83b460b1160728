/*
 * Builds the files a test gateway reads and the means to talk to it: a PKCS12 key store,
 * gateway.conf for a gateway or a node, model packages with a manifest each, small PNG inputs, a
 * free port and an HTTPS client. appFiles ties these together. Its conf names the key store
 * password that keystore writes and the TOKEN clients send, and its two packages, emb and cls,
 * come from modelPackage. nodeFiles writes the same packages but no key store, and takes the hub
 * block as given.
 */
package dev.ivo.aigateway;

import dev.ivo.aigateway.direct.SelfSignedCert;
import dev.ivo.aigateway.model.Hashing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/** The app's files as a user would make them: a gateway.conf, its key store and model packages. */
public final class Fixtures {

    /**
     * The one client token in appFiles' gateway.conf, mapped to the client name tester.
     */
    public static final String TOKEN = "client-token-0123456789abcdefghijklmnop";

    private Fixtures() {}

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket closes on return, so the port is
        // only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** gateway.p12: an ECDSA key and a self-signed certificate for 127.0.0.1, password "secret". */
    public static void keystore(File p12) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = g.generateKeyPair();
        long now = System.currentTimeMillis();
        byte[] der = SelfSignedCert.create(pair, "gateway", List.of("127.0.0.1"), new Date(now - 86_400_000L), new Date(now + 86_400_000L));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The alias is gateway, and the key and store password is secret, the keystore_password
        // that appFiles writes.
        ks.setKeyEntry("gateway", pair.getPrivate(), "secret".toCharArray(), new Certificate[] {cert});
        try (FileOutputStream out = new FileOutputStream(p12)) {
            ks.store(out, "secret".toCharArray());
        }
    }

    /**
     * A model package under {@code root/id}: a stand-in model taking a 4×4 RGB float image and
     * giving {@code outputs} values, with the manifest's output block {@code output}.
     */
    public static File modelPackage(File root, String id, String output, int outputs, String labels) throws IOException {
        File dir = new File(root, id);
        dir.mkdirs();
        File model = new File(dir, "m.tflite");
        // The model file is a short text naming its input shape 1,3,4,4 and its output 1,outputs;
        // with outputs 8 the output line reads float32 1,8.
        Files.write(model.toPath(), ("aigw-standin-model\ninput float32 1,3,4,4\noutput float32 1," + outputs + "\n")
                .getBytes(StandardCharsets.UTF_8));
        if (labels != null) Files.write(new File(dir, "labels.txt").toPath(), labels.getBytes(StandardCharsets.UTF_8));
        // The manifest's sha256 is hashed from the model file just written, so that file must
        // exist first. A null labels makes the task image-embedding, and any other value makes it
        // image-classification.
        String manifest = "{\"schema\":1,\"id\":\"" + id + "\",\"version\":\"1\",\"name\":\"" + id + "\",\"task\":\""
                + (labels == null ? "image-embedding" : "image-classification") + "\",\"file\":\"m.tflite\",\"sha256\":\""
                + Hashing.sha256Hex(model) + "\",\"runtime\":\"litert\",\"accelerators\":[\"npu\",\"cpu\"],"
                + "\"input\":{\"kind\":\"image\",\"size\":4,\"preprocess\":\"stretch\",\"layout\":\"NCHW\",\"dtype\":\"float32\","
                + "\"mean\":[0.5,0.5,0.5],\"std\":[0.25,0.25,0.25]},"
                + "\"output\":" + output + ",\"memoryMB\":1}";
        Files.write(new File(dir, "manifest.json").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * A folder with what the start command copies in: gateway.conf (a gateway on {@code port} with
     * one client token), gateway.p12, and the packages "emb" (an 8-value embedding) and "cls" (a
     * three-label classifier).
     */
    public static File appFiles(File dir, int port) throws Exception {
        dir.mkdirs();
        keystore(new File(dir, "gateway.p12"));
        // tokens maps TOKEN to tester, and defaultEmbeddingModel names emb, the package written
        // below.
        Files.write(new File(dir, "gateway.conf").toPath(), ("{\"name\":\"test-gw\",\"port\":" + port
                + ",\"keystore_password\":\"secret\",\"tokens\":{\"" + TOKEN + "\":\"tester\"},"
                + "\"defaultEmbeddingModel\":\"emb\"}").getBytes(StandardCharsets.UTF_8));
        File packages = new File(dir, "packages");
        modelPackage(packages, "emb", "{\"kind\":\"embedding\",\"dim\":8,\"normalize\":true}", 8, null);
        // outputs 3 matches the three lines of labels.txt, and topK is 2.
        modelPackage(packages, "cls", "{\"kind\":\"labels\",\"labels\":\"labels.txt\",\"softmax\":true,\"topK\":2}", 3, "cat\ndog\nbird\n");
        return dir;
    }

    /** A node's files: gateway.conf pointing at {@code hub} (a "hub" block), the two packages. */
    public static File nodeFiles(File dir, org.json.JSONObject hub, String extra) throws Exception {
        dir.mkdirs();
        // hub is inserted through its toString and extra goes right before the closing brace, so a
        // non-empty extra must start with a comma.
        Files.write(new File(dir, "gateway.conf").toPath(), ("{\"name\":\"node-a\",\"role\":\"node\",\"listen\":false,"
                + "\"hub\":" + hub + extra + "}").getBytes(StandardCharsets.UTF_8));
        File packages = new File(dir, "packages");
        modelPackage(packages, "emb", "{\"kind\":\"embedding\",\"dim\":8,\"normalize\":true}", 8, null);
        modelPackage(packages, "cls", "{\"kind\":\"labels\",\"labels\":\"labels.txt\",\"softmax\":true,\"topK\":2}", 3, "cat\ndog\nbird\n");
        return dir;
    }

    /** A small PNG picture: a colour gradient of the given size. */
    public static byte[] png(int w, int h, int seed) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) b.setPixel(x, y, 0xff000000 | ((x * 255 / w) << 16) | ((y * 255 / h) << 8) | (seed & 255));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the pixels decode back as they were set.
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An HTTPS client that trusts any certificate (the tests' own self-signed gateway). */
    public static OkHttpClient client() throws Exception {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {trustAll}, new SecureRandom());
        // Reads wait up to 30 seconds for an answer.
        return new OkHttpClient.Builder().sslSocketFactory(tls.getSocketFactory(), trustAll)
                .hostnameVerifier((h, s) -> true).readTimeout(30, TimeUnit.SECONDS).build();
    }
}
