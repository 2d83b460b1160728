package dev.ivo.aigateway.direct;

import dev.ivo.aigateway.Helpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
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

/**
 * The direct lane's TLS material: a key store holding a self-signed certificate for the node's
 * name and its IPv4 addresses. {@link #store} is the KeyStore, {@link #password} its password,
 * {@link #certSha256} the certificate's SHA-256 (lowercase hex) and {@link #made} whether a new
 * certificate had to be made (none yet, or one for another name or address).
 */
public final class DirectCertificate {

    public final KeyStore store;
    public final char[] password;
    public final String certSha256;
    public final boolean made;

    public DirectCertificate(KeyStore store, char[] password, String certSha256, boolean made) {
        this.store = store;
        this.password = password;
        this.certSha256 = certSha256;
        this.made = made;
    }

    /**
     * Loads {@code dir/direct.p12} (password in {@code dir/direct.pass}) when its certificate is
     * for {@code cn} and {@code sans}; otherwise makes a new ECDSA P-256 key and a certificate
     * valid for ten years and saves both.
     */
    public static DirectCertificate load(File dir, String cn, List<String> sans) throws IOException, GeneralSecurityException {
        File p12 = new File(dir, "direct.p12");
        File pass = new File(dir, "direct.pass");
        String subject = cn + " " + String.join(",", sans);
        if (p12.isFile() && pass.isFile()) {
            char[] password = new String(Files.readAllBytes(pass.toPath()), StandardCharsets.UTF_8).trim().toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(p12)) {
                store.load(in, password);
            }
            Certificate cert = store.getCertificate("direct");
            // The alias carries what the certificate was made for.
            if (cert != null && store.containsAlias("for " + subject)) {
                return new DirectCertificate(store, password, Helpers.sha256Hex(cert.getEncoded()), false);
            }
        }
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        byte[] der = SelfSignedCert.create(pair, cn, sans, new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        byte[] secret = new byte[18];
        new SecureRandom().nextBytes(secret);
        char[] password = Helpers.sha256Hex(secret).toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("direct", pair.getPrivate(), password, new Certificate[]{cert});
        store.setCertificateEntry("for " + subject, cert);
        File tmp = new File(dir, "direct.p12.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            store.store(out, password);
        }
        Files.write(pass.toPath(), new String(password).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), p12.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new DirectCertificate(store, password, Helpers.sha256Hex(der), true);
    }
}
