package dev.ivo.aigateway.direct;

import dev.ivo.aigateway.ErrorLog;
import dev.ivo.aigateway.trust.Ed25519;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * X-Use-Receipt parsing and verification. The header is
 * `<counter>.<signature>`, the signature being the URL-safe, unpadded base64
 * of 64 raw Ed25519 bytes over the string
 * `<ticketId>.<counter>.<sha256-lowercase-hex-of-body>`.
 */
public abstract class Receipts {

  // exact wire shape: counter and signature subgroups
  public static final Pattern HEADER =
      Pattern.compile(
          "([1-9][0-9]{0,8})\\.([A-Za-z0-9_-]{86})");

  /**
   * Returns (counter, sig64) when present and well-formed, throws Rejected
   * "receipt" otherwise. The counter is capped at 9 digits so
   * Integer.parseInt cannot overflow.
   */
  public static TicketVerifier.Receipt parse(String header) throws TicketVerifier$Rejected {
    if (header == null || header.isEmpty())
      throw TicketVerifier$Rejected.receipt("X-Use-Receipt required for this ticket");
    // The header is trimmed before matching. The pattern rejects leading zeros and limits the
    // counter to 1..999999999. 64 signature bytes are exactly 86 unpadded characters.
    Matcher m = HEADER.matcher(header.trim());
    if (!m.matches()) throw TicketVerifier$Rejected.receipt("malformed X-Use-Receipt");
    byte[] sig;
    try { sig = Base64.getUrlDecoder().decode(m.group(2)); }
    catch (IllegalArgumentException e) {
      throw TicketVerifier$Rejected.receipt("malformed X-Use-Receipt");
    }
    // The decoded length is checked again, so only a 64-byte signature reaches verification.
    if (sig.length != 64) throw TicketVerifier$Rejected.receipt("malformed X-Use-Receipt");
    return new TicketVerifier.Receipt(Integer.parseInt(m.group(1)), sig);
  }

  public static String sha256Hex(byte[] body) {
    try {
      // A null body hashes as empty, so a bodiless request is signed over the hash of zero bytes.
      byte[] h = MessageDigest.getInstance("SHA-256")
          .digest(body == null ? new byte[0] : body);
      StringBuilder sb = new StringBuilder(64);
      for (byte b : h) {
        // forDigit gives lowercase letters, and both nibbles are always written, so byte 0x0a
        // becomes "0a", never "a" or "0A".
        sb.append(Character.forDigit((b >> 4) & 0xf, 16));
        sb.append(Character.forDigit(b & 0xf, 16));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Returns null when SHA-256 is unavailable.
      ErrorLog.log(e);
      return null;
    }
  }

  /** the ticket's drain key signs (ticketId.counter.sha256(body)) */
  public static void verify(byte[] drainPub, String ticketId,
                            TicketVerifier.Receipt r, String bodySha)
      throws TicketVerifier$Rejected {
    // The order and dots must match the signer byte for byte, as in "t1.7.<64 hex chars>".
    String signed = ticketId + "." + r.counter + "." + bodySha;
    if (!Ed25519.verify(drainPub, signed.getBytes(StandardCharsets.UTF_8), r.sig)) {
      throw TicketVerifier$Rejected.receipt("receipt signature does not match this ticket, use and body");
    }
  }
}
