/*
 * Tests TrustUpdate: doc builds an ordered map for an update with serial, prev, a validity window
 * and optional added and removed keys. signed signs the canonical Ed25519.write text before the
 * signatures list is put in, then parses it with TrustUpdate.of. apply runs against a State of
 * keys, serial and threshold at the fixed time NOW. It yields the new State and a Change, or
 * throws RefusedException whose code names the broken rule.
 */
package dev.ivo.aigateway.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TrustUpdateTest {
    /**
     * Milliseconds since the epoch; it lies inside the notBefore to notAfter window every doc
     * uses.
     */
    static final long NOW = 1_800_000_000_000L; // 2027-01-15
    final TestKey a = new TestKey(), b = new TestKey();

    static Map<String, Object> doc(long serial, long prev, TestKey add, TestKey remove) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("type", "trustUpdate");
        d.put("schema", 1);
        d.put("serial", serial);
        d.put("prev", prev);
        d.put("notBefore", "2027-01-01T00:00:00Z");
        d.put("notAfter", "2027-02-01T00:00:00Z");
        if (add != null) d.put("add", List.of(Map.of("keyId", add.id, "publicKey", add.b64, "name", "next")));
        if (remove != null) d.put("remove", List.of(remove.id));
        return d;
    }

    static TrustUpdate signed(Map<String, Object> d, TestKey... signers) throws Exception {
        List<Object> sigs = new ArrayList<>();
        // Serialised before "signatures" is put in, so the signature covers every other field.
        byte[] body = Ed25519.write(d).getBytes(StandardCharsets.UTF_8);
        for (TestKey k : signers) sigs.add(Map.of("keyId", k.id, "sig", k.signB64(body)));
        d.put("signatures", sigs);
        return TrustUpdate.of(d);
    }

    /**
     * Keys get an empty name; only id and public key matter to apply.
     */
    static TrustUpdate.State state(long serial, int threshold, TestKey... keys) {
        ArrayList<TrustUpdate.Key> list = new ArrayList<>();
        for (TestKey k : keys) list.add(new TrustUpdate.Key(k.id, k.b64, ""));
        return new TrustUpdate.State(list, serial, threshold);
    }

    static String refused(TrustUpdate u, TrustUpdate.State s) {
        return assertThrows(TrustUpdate.RefusedException.class, () -> u.apply(s, NOW)).code;
    }

    @Test
    public void signedUpdateRotatesTheKeyAndCannotBeReplayed() throws Exception {
        // Adds b, removes a, and is signed by a, the only trusted key, moving serial 0 to 1.
        TrustUpdate u = signed(doc(1, 0, b, a), a);
        Map.Entry<TrustUpdate.State, TrustUpdate.Change> r = u.apply(state(0, 0, a), NOW);
        assertEquals(List.of(b.id), r.getKey().keys.stream().map(k -> k.keyId).toList());
        assertEquals(1, r.getKey().serial);
        assertEquals(List.of(a.id), r.getValue().signers);
        assertEquals(List.of(a.id), r.getValue().removed);
        // Applying the same update to the state it produced is refused, because its serial is no
        // longer ahead.
        assertEquals("stale", refused(u, r.getKey()));
    }

    @Test
    public void ruleFaultsAreRefusedWithTheirCodes() throws Exception {
        // Signed first, then notAfter changed after the signatures are attached, so the signed
        // bytes no longer match.
        Map<String, Object> tampered = doc(1, 0, b, null);
        signed(tampered, a);
        tampered.put("notAfter", "2027-03-01T00:00:00Z");
        assertEquals("bad_signature", refused(TrustUpdate.of(tampered), state(0, 0, a)));
        // Signed only by the key it adds.
        assertEquals("self_signed", refused(signed(doc(1, 0, b, null), b), state(0, 0, a)));
        assertEquals("untrusted", refused(signed(doc(1, 0, b, null), new TestKey()), state(0, 0, a)));
        // The state needs two signers and only a signed.
        assertEquals("threshold", refused(signed(doc(2, 1, new TestKey(), null), a), state(1, 2, a, b)));
        // The state is at serial 3 but the update continues from 4.
        assertEquals("gap", refused(signed(doc(5, 4, b, null), a), state(3, 0, a)));
        // Removing the only key and adding none would leave no trusted key.
        assertEquals("empty", refused(signed(doc(1, 0, null, a), a), state(0, 0, a)));
        Map<String, Object> early = doc(1, 0, b, null);
        early.put("notBefore", "2027-01-15T08:05:01Z"); // NOW is 08:00:00, five minutes of skew allowed
        assertEquals("not_yet", refused(signed(early, a), state(0, 0, a)));
    }
}
