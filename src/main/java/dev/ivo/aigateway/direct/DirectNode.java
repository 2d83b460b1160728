/*
 * Builds the direct port's advertisement: serving() turns the node's IPv4 address, prefix and
 * certificate hash into JSON with one HTTPS endpoint and one subnet masked by subnet(), publishing
 * it through volatile fields that other threads read.
 */
package dev.ivo.aigateway.direct;

import dev.ivo.aigateway.ErrorLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The direct port's advertisement: the HTTPS endpoint this node serves on,
 * the SHA-256 of its certificate and the subnet it sits in.
 */
public final class DirectNode {
  public final int port;
  public final TicketVerifier tickets;
  public final DirectUsage usage;
  public volatile JSONObject advert;
  public volatile String error;

  public DirectNode(int port, TicketVerifier tickets, DirectUsage usage) {
    this.port = port; this.tickets = tickets; this.usage = usage;
  }

  /**
   * Packs the four octets into a long, keeps the top prefix bits and prints the resulting network
   * address; prefix 20 gives mask 0xfffff000, which clears the low 12 bits.
   */
  public static String subnet(int prefix, String ip) {
    String[] o = ip.split("\\.");
    if (o.length != 4 || prefix < 0 || prefix > 32) {
      throw new IllegalArgumentException("bad IPv4 / prefix: " + ip + "/" + prefix);
    }
    long a = 0;
    for (String n : o) a = (a << 8) | (Integer.parseInt(n) & 0xffL);
    long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
    a &= mask;
    return ((a >> 24) & 0xff) + "." + ((a >> 16) & 0xff) + "." + ((a >> 8) & 0xff)
        + "." + (a & 0xff) + "/" + prefix;
  }

  public final void serving(int prefix, String ip, String certSha) {
    try {
      advert = new JSONObject()
          .put("endpoints", new JSONArray().put("https://" + ip + ":" + port))
          .put("certSha256", certSha)
          // never advertise a subnet wider than a /16
          .put("subnets", new JSONArray().put(subnet(Math.max(16, prefix), ip)));
      // Success clears any earlier error; a JSONException is only logged and leaves advert as it
      // was.
      error = null;
    } catch (JSONException e) { ErrorLog.log(e); }
  }
}
