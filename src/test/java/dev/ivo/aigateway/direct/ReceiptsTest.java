/*
 * Checks parsing and verification of X-Use-Receipt headers signed by a TestKey client. A receipt
 * verifies only against the ticket id, counter and body hash it was signed over. header builds the
 * signed text and the header value as a client would.
 */
package dev.ivo.aigateway.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.ivo.aigateway.trust.TestKey;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class ReceiptsTest {
    final TestKey client = new TestKey();
    final byte[] body = "{\"input\":\"hi\"}".getBytes(StandardCharsets.UTF_8);

    /** X-Use-Receipt as the client sends it: counter "." base64url(sig of "jti.counter.sha256hex(body)"). */
    String header(String jti, int counter, byte[] signedBody) {
        // The signature covers the jti, but the header carries only the counter and the signature,
        // so verify must be given the jti. For j-1 and counter 3, the signed text is "j-1.3."
        // followed by the body's hex hash.
        String signed = jti + "." + counter + "." + Receipts.sha256Hex(signedBody);
        return counter + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(client.sign(signed.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void receiptForThisUseAndBodyVerifies() throws Exception {
        TicketVerifier.Receipt r = Receipts.parse(header("j-1", 3, body));
        assertEquals(3, r.counter);
        Receipts.verify(client.pub, "j-1", r, Receipts.sha256Hex(body));
    }

    @Test
    public void receiptForAnotherBodyOrTicketOrMalformedIsRefused() throws Exception {
        TicketVerifier.Receipt r = Receipts.parse(header("j-1", 1, "other".getBytes(StandardCharsets.UTF_8)));
        // A receipt signed over another body is refused, and the exception's receipt flag is set.
        assertTrue(assertThrows(TicketVerifier$Rejected.class,
                () -> Receipts.verify(client.pub, "j-1", r, Receipts.sha256Hex(body))).receipt);
        assertThrows(TicketVerifier$Rejected.class,
                () -> Receipts.verify(client.pub, "j-2", Receipts.parse(header("j-1", 1, body)), Receipts.sha256Hex(body)));
        // Prefixing 0 turns the counter 1 into "01", a counter with a leading zero, which parse
        // refuses; a null header is refused too.
        assertThrows(TicketVerifier$Rejected.class, () -> Receipts.parse("0" + header("j-1", 1, body)));
        assertThrows(TicketVerifier$Rejected.class, () -> Receipts.parse(null));
    }
}
