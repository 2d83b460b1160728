package dev.ivo.aigateway.trust;

/**
 * Types of the canonical JSON that signatures cover. The parser is {@link CanonicalJson$Parser};
 * the entry points are {@code Ed25519.parse}, {@code parseObject} and {@code write}.
 */
public final class CanonicalJson {

    private CanonicalJson() {
    }

    /** A JSON number kept as its literal, so writing it back gives the same bytes. */
    public static final class Num {
        public final String literal;

        public Num(String literal) {
            this.literal = literal;
        }

        /** The literal as written; {@code new BigDecimal(toString())} reads it. */
        @Override
        public String toString() {
            return literal;
        }
    }

    /** The text is not JSON, or not the JSON the caller wants. */
    public static final class JsonException extends Exception {
        public JsonException(String message) {
            super(message);
        }
    }
}
