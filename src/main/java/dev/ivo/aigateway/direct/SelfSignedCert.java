/*
 * Encodes a self-signed X.509 v3 certificate by hand: create() assembles the to-be-signed body
 * from nested DER elements, signs it with the key pair's private key, and wraps body, algorithm
 * and signature in the outer sequence. Every element goes through tlv(), with seq() and name() as
 * shorthands and time() choosing the time type.
 */
package dev.ivo.aigateway.direct;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Minimal self-signed X.509 v3 certificate signed with SHA256withECDSA,
 *  carrying IPv4 subject alternative names and the serverAuth extended key
 *  usage, encoded by hand in DER. */
public abstract class SelfSignedCert {
  public static final byte[] OID_EC_SHA256 = {42, -122, 72, -50, 61, 4, 3, 2};
  public static final byte[] OID_CN = {85, 4, 3};
  public static final byte[] OID_SAN = {85, 29, 17};
  public static final byte[] OID_EKU = {85, 29, 37};
  public static final byte[] OID_SERVER_AUTH = {43, 6, 1, 5, 5, 7, 3, 1};

  /** builds and signs the DER certificate; sans must be IPv4 literals */
  public static byte[] create(KeyPair kp, String cn, List<String> sans,
                              Date notBefore, Date notAfter) throws GeneralSecurityException {
    byte[] serial = new byte[16];
    new SecureRandom().nextBytes(serial);
    // Clearing the top bit keeps the DER INTEGER positive; setting the low bit makes the first
    // byte nonzero, so there is never a leading zero byte or a zero serial.
    serial[0] &= 0x7f; serial[0] |= 1;
    // The same algorithm identifier appears inside the signed body and beside the signature,
    // because the two must match.
    byte[] sigAlg = seq(tlv(0x06, OID_EC_SHA256));
    byte[] name = name(cn);
    ByteArrayOutputStream sanBits = new ByteArrayOutputStream();
    for (String san : sans) try {
      // Only digits and dots pass, so getByName parses a literal instead of doing a lookup; tag
      // 0x87 is the iPAddress form of GeneralName.
      if (!san.matches("[0-9.]+")) throw new UnknownHostException(san);
      byte[] addr = tlv(0x87, InetAddress.getByName(san).getAddress());
      sanBits.write(addr, 0, addr.length);
    } catch (UnknownHostException e) { throw new GeneralSecurityException("bad address " + san); }
    byte[] ext = seq(
        seq(tlv(0x06, OID_SAN), tlv(0x04, seq(sanBits.toByteArray()))),
        seq(tlv(0x06, OID_EKU), tlv(0x04,
            seq(tlv(0x06, OID_SERVER_AUTH)))));
    // Version [0] holds INTEGER 2, meaning v3; issuer and subject are the same name, and the
    // public key's default encoding supplies the SubjectPublicKeyInfo.
    byte[] tbs = seq(
        tlv(0xa0, tlv(0x02, new byte[]{0x02})),
        tlv(0x02, serial),
        sigAlg,
        name, seq(time(notBefore), time(notAfter)), name,
        kp.getPublic().getEncoded(),
        tlv(0xa3, ext));
    Signature dsa = Signature.getInstance("SHA256withECDSA");
    dsa.initSign(kp.getPrivate());
    dsa.update(tbs);
    byte[] sig = dsa.sign();
    // BIT STRING: leading zero byte for "no unused bits"
    byte[] bits = new byte[sig.length + 1];
    System.arraycopy(sig, 0, bits, 1, sig.length);
    return seq(tbs, sigAlg, tlv(0x03, bits));
  }

  public static byte[] name(String cn) {
    return seq(
        tlv(0x31,
            seq(tlv(0x06, OID_CN), tlv(0x0c, cn.getBytes(StandardCharsets.UTF_8)))));
  }

  public static byte[] seq(byte[]... parts) {
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    for (byte[] part : parts) joined.write(part, 0, part.length);
    return tlv(0x30, joined.toByteArray());
  }

  /* UTCTime before 2050, GeneralizedTime from 2050 on. */
  public static byte[] time(Date date) {
    boolean twoDigitYear = date.getTime() < 2524608000000L;
    DateFormat fmt = new SimpleDateFormat(twoDigitYear
        ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.ROOT);
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    return tlv(twoDigitYear ? 0x17 : 0x18, fmt.format(date).getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Writes the tag, then the DER length: one byte below 128, otherwise 0x81 to 0x83 followed by
   * that many big-endian bytes, since write(int) keeps only the low 8 bits; a length of 300
   * becomes 82 01 2C.
   */
  public static byte[] tlv(int tag, byte[] v) {
    ByteArrayOutputStream o = new ByteArrayOutputStream(v.length + 6);
    o.write(tag);
    if (v.length < 0x80) o.write(v.length);
    else if (v.length < 0x100) { o.write(0x81); o.write(v.length); }
    else if (v.length < 0x10000) {
      o.write(0x82); o.write(v.length >> 8); o.write(v.length);
    } else {
      o.write(0x83); o.write(v.length >> 16); o.write(v.length >> 8); o.write(v.length);
    }
    o.write(v, 0, v.length);
    return o.toByteArray();
  }
}
