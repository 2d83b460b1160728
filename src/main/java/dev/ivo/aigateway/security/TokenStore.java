package dev.ivo.aigateway.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/** The usable bearer tokens of gateway.conf, kept only as SHA-256 digests. */
public final class TokenStore {
  /** Allowed client names; a node's client name is also its peer name. */
  public static final Pattern CLIENT = Pattern.compile("[A-Za-z0-9._-]{1,64}");

  public final ArrayList<Entry> entries;
  /** Why tokens were skipped, naming them by position only. */
  public final ArrayList<String> warnings;

  public TokenStore(ArrayList<Entry> entries, ArrayList<String> warnings) {
    this.entries = entries;
    this.warnings = warnings;
  }

  /** SHA-256 of the token's UTF-8 bytes. */
  public static byte[] digest(String token) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Number of hub tokens ("hub": true). */
  public int count() {
    int n = 0;
    for (Entry e : entries) if (e.token.hub) n++;
    return n;
  }

  /** A token digest and the client it authenticates. */
  public static final class Entry {
    public final byte[] digest;
    public final ClientToken token;

    public Entry(byte[] digest, ClientToken token) {
      this.digest = digest;
      this.token = token;
    }
  }
}
