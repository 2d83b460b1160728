/*
 * Tests TicketVerifier's check and consume against tickets built here: a JSON payload is signed
 * with a fresh TestKey whose public key the verifier holds under kid "t1", and the verifier is
 * bound to node "node-1". check validates a ticket for a model name and version and returns a
 * TicketVerifier$Ticket; consume spends one use and returns a result whose seq counts the uses so
 * far. Refusals arrive as TicketVerifier$Rejected, told apart by message or by the receipt and
 * capacity flags. JUnit builds a new test object for each method, so use counts never carry from
 * one test to the next.
 */
package dev.ivo.aigateway.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.ivo.aigateway.trust.TestKey;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class TicketVerifierTest {
    final TestKey hub = new TestKey();
    /**
     * The supplier gives the verifier its own node name, which each ticket's "node" field must
     * equal.
     */
    final TicketVerifier verifier = new TicketVerifier(() -> "node-1");
    /**
     * Seconds, not milliseconds, because "iat" and "exp" are compared in seconds.
     */
    final long now = System.currentTimeMillis() / 1000;

    { verifier.keys = Map.of("t1", hub.pub); }

    /** A ticket as the hub issues it: base64url(payload) "." base64url(Ed25519 sig of the payload bytes). */
    static String ticket(TestKey key, JSONObject payload) {
        byte[] p = payload.toString().getBytes(StandardCharsets.UTF_8);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return enc.encodeToString(p) + "." + enc.encodeToString(key.sign(p));
    }

    /**
     * Defaults for a valid ticket: two uses, a 300 s lifetime starting now, bound to node-1 and
     * model tiny version 2.
     */
    JSONObject payload() throws Exception {
        return new JSONObject().put("v", 1).put("kid", "t1").put("sub", "app").put("node", "node-1")
                .put("model", "tiny").put("ver", "2").put("jti", "j-1").put("iat", now).put("exp", now + 300).put("uses", 2);
    }

    String reason(String ticket) {
        return assertThrows(TicketVerifier$Rejected.class, () -> verifier.check(ticket, "tiny", "2")).getMessage();
    }

    @Test
    public void signedTicketPassesAndConsumeCountsItsUses() throws Exception {
        String t = ticket(hub, payload());
        TicketVerifier$Ticket checked = verifier.check(t, "tiny", "2");
        assertEquals("app", checked.sub);
        // The first use gets seq 1 and the second seq 2; a third consume is refused, and check
        // itself then refuses the same ticket text.
        assertEquals(1, verifier.consume(checked, 0).seq);
        assertEquals(2, verifier.consume(verifier.check(t, "tiny", "2"), 0).seq);
        assertEquals("ticket used up", assertThrows(TicketVerifier$Rejected.class, () -> verifier.consume(checked, 0)).getMessage());
        assertEquals("ticket used up", reason(t));
    }

    @Test
    public void faultsInKeySignatureTimeAndBindingAreRefused() throws Exception {
        assertEquals("bad ticket signature", reason(ticket(new TestKey(), payload())));
        assertEquals("unknown ticket key", reason(ticket(hub, payload().put("kid", "t2"))));
        // single use (no "uses"): at most 60 s from iat to exp
        JSONObject single = payload().put("exp", now + 61);
        single.remove("uses");
        assertEquals("ticket lifetime out of range", reason(ticket(hub, single)));
        assertEquals("ticket not valid yet", reason(ticket(hub, payload().put("iat", now + 40).put("exp", now + 100))));
        assertEquals("ticket expired", reason(ticket(hub, payload().put("iat", now - 200).put("exp", now - 31))));
        assertEquals("ticket is for another node", reason(ticket(hub, payload().put("node", "node-2"))));
        assertEquals("ticket is for another model version", reason(ticket(hub, payload().put("ver", "3"))));
        // Three dot-separated parts instead of payload and signature.
        assertEquals("malformed ticket", reason("a.b.c"));
    }

    @Test
    public void receiptSeqAndCapacityRefusals() throws Exception {
        TicketVerifier$Ticket t = verifier.check(ticket(hub, payload()), "tiny", "2");
        // A second argument of 2 on an unspent ticket is refused with the receipt flag set.
        assertTrue(assertThrows(TicketVerifier$Rejected.class, () -> verifier.consume(t, 2)).receipt);
        // Fills the store with maxSeen distinct single-use jtis, so the next consume of a
        // different ticket is refused with the capacity flag.
        for (int i = 0; i < verifier.maxSeen; i++) {
            verifier.consume(new TicketVerifier$Ticket("t1", "app", null, "node-1", "tiny", "2", "j" + i,
                    now, now + 60, 1, 0, null), 0);
        }
        assertTrue(assertThrows(TicketVerifier$Rejected.class, () -> verifier.consume(t, 1)).capacity);
    }
}
