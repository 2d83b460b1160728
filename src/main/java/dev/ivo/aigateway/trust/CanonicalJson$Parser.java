/*
 * A recursive-descent reader that turns one JSON text into plain Java values. Every method shares
 * the cursor i: each consumes what it recognises and leaves i just past it. value looks at the
 * first non-space character and hands off to the object, array, string, number or literal-word
 * branch, recursing for nested values. eat, ws, digits and word move over single tokens. fail
 * builds an error carrying the current i. A caller builds the parser with a start index and text,
 * then calls document for a whole text or value for a single value.
 */
package dev.ivo.aigateway.trust;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Strict JSON (RFC 8259) reader over {@code s} from position {@code i}: objects become
 * LinkedHashMap (a key given twice is refused), arrays ArrayList, numbers {@link CanonicalJson.Num},
 * JSON null Java null.
 */
public final class CanonicalJson$Parser {
    /**
     * The shared cursor; after a failure it marks where reading stopped, and fail reports it.
     */
    public int i;
    public final String s;

    public CanonicalJson$Parser(int i, String s) {
        this.i = i;
        this.s = s;
    }

    /** One whole document: a value with nothing but whitespace after it. */
    public Object document() throws CanonicalJson.JsonException {
        Object v = value(0);
        ws();
        if (i < s.length()) throw fail("trailing text");
        return v;
    }

    public Object value(int depth) throws CanonicalJson.JsonException {
        // The top level is depth 0, so at most 101 nested containers are read; anything deeper
        // fails here rather than exhausting the stack.
        if (depth > 100) throw fail("nested too deep");
        ws();
        if (i >= s.length()) throw fail("unexpected end");
        char c = s.charAt(i);
        switch (c) {
            case '{': {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                ws();
                // Checked before the loop so that "{}" needs no key; "{,}" still fails at the key
                // check.
                if (eat('}')) return map;
                do {
                    ws();
                    if (i >= s.length() || s.charAt(i) != '"') throw fail("object key must be a string");
                    String key = string();
                    ws();
                    if (!eat(':')) throw fail("':' expected");
                    // Without this check, LinkedHashMap.put would silently keep the later value of
                    // a repeated key.
                    if (map.containsKey(key)) throw fail("duplicate key \"" + key + "\"");
                    map.put(key, value(depth + 1));
                    ws();
                } while (eat(','));
                // After a comma the loop demands another key, so a trailing comma as in {"a":1,}
                // fails at the key check rather than here.
                if (!eat('}')) throw fail("',' or '}' expected");
                return map;
            }
            case '[': {
                i++;
                List<Object> list = new ArrayList<>();
                ws();
                if (eat(']')) return list;
                do {
                    // A trailing comma as in [1,] fails inside value with "unexpected ']'".
                    list.add(value(depth + 1));
                    ws();
                } while (eat(','));
                if (!eat(']')) throw fail("',' or ']' expected");
                return list;
            }
            case '"':
                return string();
            case 't':
                word("true");
                return Boolean.TRUE;
            case 'f':
                word("false");
                return Boolean.FALSE;
            case 'n':
                word("null");
                return null;
            default:
                // Only '-' or a digit can start a number, so "+1" and ".5" are refused here.
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw fail("unexpected '" + c + "'");
        }
    }

    public CanonicalJson.Num number() throws CanonicalJson.JsonException {
        int start = i;
        eat('-');
        // a leading 0 stands alone
        if (!eat('0') && digits() == 0) throw fail("bad number");
        // A fraction needs at least one digit: "1." fails.
        if (eat('.') && digits() == 0) throw fail("bad number");
        if (eat('e') || eat('E')) {
            if (!eat('+')) eat('-');
            if (digits() == 0) throw fail("bad number");
        }
        // The exact source text is kept: "-0.50E+3" stays as written and is not normalised.
        return new CanonicalJson.Num(s.substring(start, i));
    }

    public String string() throws CanonicalJson.JsonException {
        // Callers call this only when s.charAt(i) is '"'.
        i++; // opening quote
        StringBuilder out = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw fail("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return out.toString();
            // Raw characters below U+0020 must be written as escapes; a literal tab or newline is
            // refused.
            if (c < 0x20) throw fail("control character in string");
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (i >= s.length()) throw fail("unterminated string");
            char e = s.charAt(i++);
            switch (e) {
                case '"': case '\\': case '/': out.append(e); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw fail("bad \\u escape");
                    int v = 0;
                    for (int k = 0; k < 4; k++) {
                        char h = s.charAt(i++);
                        // Character.digit also accepts non-ASCII digits, so only ASCII hex
                        // characters are allowed.
                        int d = h < 128 ? Character.digit(h, 16) : -1;
                        if (d < 0) throw fail("bad \\u escape");
                        v = v * 16 + d;
                    }
                    // Each escape yields one UTF-16 unit, so a character above U+FFFF arrives as
                    // two consecutive escapes that together rebuild it.
                    out.append((char) v);
                    break;
                default:
                    throw fail("bad escape \\" + e);
            }
        }
    }

    public void word(String w) throws CanonicalJson.JsonException {
        // Only the prefix is matched: in "trueish" the "true" is read, and "ish" fails afterwards.
        if (!s.startsWith(w, i)) throw fail("unexpected token");
        i += w.length();
    }

    public int digits() {
        int start = i;
        while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        // The count of digits consumed; 0 tells callers that no digit was present.
        return i - start;
    }

    public boolean eat(char c) {
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    public void ws() {
        while (i < s.length()) {
            char c = s.charAt(i);
            // Only the four JSON whitespace characters are skipped; a form feed or no-break space
            // is left in place and fails as an unexpected character.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            i++;
        }
    }

    public CanonicalJson.JsonException fail(String what) {
        // Only builds the exception; callers throw it. Example message: "trailing text at 7".
        return new CanonicalJson.JsonException(what + " at " + i);
    }
}
