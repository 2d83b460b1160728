/*
 * Tests TrustedPublishers.verify on manifest maps. A manifest is signed over its canonical form
 * without "signature", then rebuilt with fields in another order and the key id in upper case, so
 * verify must canonicalise and match key ids regardless of case. On success verify returns the
 * signing key id. Faults throw SignatureException, or IllegalArgumentException when the config
 * itself is inconsistent.
 */
package dev.ivo.aigateway.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TrustedPublishersTest {
    final TestKey publisher = new TestKey();

    /** The trustedPublishers config array with the publisher's key under {@code keyId}. */
    TrustedPublishers trusted(String keyId) throws Exception {
        // One trustedPublishers entry pairing keyId with this test's publisher key.
        return TrustedPublishers.parse(new JSONArray().put(new JSONObject().put("keyId", keyId).put("publicKey", publisher.b64)));
    }

    /** manifest.json as a publisher writes it: signature over the canonical form without "signature". */
    Map<String, Object> signed(TestKey key) throws Exception {
        Map<String, Object> m = Ed25519.parseObject("{\"id\":\"tiny\",\"version\":\"1.0\",\"memoryMB\":12}");
        String sig = key.signB64(Ed25519.write(m).getBytes(StandardCharsets.UTF_8));
        // Same fields in another order, plus the signature block; verification still works because
        // the canonical form sorts keys.
        return Ed25519.parseObject("{\"version\":\"1.0\", \"id\":\"tiny\", \"memoryMB\":12, "
                + "\"signature\":{\"keyId\":\"" + key.id.toUpperCase() + "\",\"sig\":\"" + sig + "\"}}");
    }

    @Test
    public void signedManifestVerifiesAndAFlippedByteIsRefused() throws Exception {
        TrustedPublishers trusted = trusted(publisher.id);
        Map<String, Object> manifest = signed(publisher);
        assertEquals(publisher.id, trusted.verify(manifest));

        Map<String, String> block = (Map<String, String>) manifest.get("signature");
        byte[] sig = Base64.getDecoder().decode(block.get("sig"));
        // Flips the lowest bit of the sixth signature byte, so the signature no longer matches.
        sig[5] ^= 1;
        block.put("sig", Base64.getEncoder().encodeToString(sig));
        Exception e = assertThrows(TrustedPublishers.SignatureException.class, () -> trusted.verify(manifest));
        assertTrue(e.getMessage(), e.getMessage().startsWith("signature does not verify"));
    }

    @Test
    public void unknownKeyUnsignedAndMismatchedKeyIdAreRefused() throws Exception {
        TrustedPublishers trusted = trusted(publisher.id);
        Map<String, Object> other = signed(new TestKey());
        assertTrue(assertThrows(TrustedPublishers.SignatureException.class, () -> trusted.verify(other))
                .getMessage().startsWith("signed by untrusted key"));
        // The map is otherwise the same, so "not signed" is reported before any key lookup.
        other.remove("signature");
        assertEquals("not signed",
                assertThrows(TrustedPublishers.SignatureException.class, () -> trusted.verify(other)).getMessage());
        // A keyId that does not match the id derived from the public key is refused while parsing.
        assertThrows(IllegalArgumentException.class, () -> trusted("0123456789abcdef"));
    }
}
