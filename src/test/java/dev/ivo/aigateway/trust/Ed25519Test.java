package dev.ivo.aigateway.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

public class Ed25519Test {

    // RFC 8032 section 7.1, test 1 (empty message)
    static final byte[] PUB = HexFormat.of().parseHex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
    static final byte[] SIG = HexFormat.of().parseHex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");

    @Test
    public void rfc8032VectorVerifiesAndBadLengthsAreFalse() {
        assertTrue(Ed25519.verify(PUB, new byte[0], SIG));
        assertFalse(Ed25519.verify(PUB, new byte[] {0}, SIG));
        assertFalse(Ed25519.verify(PUB, new byte[0], Arrays.copyOf(SIG, 63)));
        assertFalse(Ed25519.verify(Arrays.copyOf(PUB, 31), new byte[0], SIG));
        assertEquals("21fe31dfa154a261", Ed25519.keyId(PUB));
        assertTrue(Arrays.equals(PUB, Ed25519.decode("11qYAYKxCrfVS_7TyWQHOg7hcvPapiMlrwIaaPcHURo")));
    }

    @Test
    public void canonicalFormSortsKeysKeepsLiteralsAndEscapesMinimally() throws Exception {
        String text = "{ \"b\": 1.50, \"a\": [\"x\\n\\u00e9\\/\\u0001\", true, null], \"A\": {} , \"n\": -0e+2}";
        assertEquals("{\"A\":{},\"a\":[\"x\\n\u00e9/\\u0001\",true,null],\"b\":1.50,\"n\":-0e+2}",
                Ed25519.write(Ed25519.parseObject(text)));
    }

    @Test
    public void parserRefusesWhatHasNoCanonicalForm() {
        for (String bad : new String[] {"{\"a\":1,\"a\":2}", "{\"a\":01}", "[1,]", "{} x", "\"\t\"", "[1.]"}) {
            assertThrows(bad, CanonicalJson.JsonException.class, () -> Ed25519.parse(bad));
        }
    }
}
