package dev.ivo.aigateway.peer;

import dev.ivo.aigateway.CapacitySource;
import dev.ivo.aigateway.MatcherMatchResult;
import dev.ivo.aigateway.ValueSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The node side of the hub conversation: registers this node with the hub under its own
 * URL and certificate fingerprint, and keeps the outcome of the last attempt. A failed
 * attempt sets the status and a later one may try again.
 */
public final class NodeRegistrar {
  public String hubName;
  public long lastOkMs;
  public String nodeName;
  public String selfCert;
  public String selfUrl;
  /** Status of the last attempt: null = registered. */
  public String error = "not registered yet";
  public final Peer hub;
  public final HttpsPeerTransport transport;
  public final String name;
  public final String appVersion;
  public final MatcherMatchResult callback;
  public final ValueSource models;
  public final CapacitySource capacity;

  public NodeRegistrar(Peer hub, HttpsPeerTransport transport, String name, String appVersion, MatcherMatchResult callback, ValueSource models, CapacitySource capacity) {
    this.hub = hub; this.transport = transport; this.name = name; this.appVersion = appVersion; this.callback = callback; this.models = models; this.capacity = capacity;
  }

  /** One registration attempt: POST /v1/nodes/register, and the hub's and node's names from the answer. */
  public final void register() {
    String url, certSha256;
    // Both values are read together under the lock, so one attempt never mixes two listening
    // states. The network call then runs unlocked.
    synchronized (this) {
      url = selfUrl; certSha256 = selfCert;
      // Without both values nothing is sent, and the status says why.
      if (url == null || certSha256 == null) { error = "not listening yet"; return; }
    }
    String status = null, gw = null, nodeId = null;
    try {
      JSONObject request = new JSONObject().put("name", name).put("url", url)
          .put("certSha256", certSha256).put("callbackToken", (String) callback.matcher)
          .put("models", models.get()).put("capacity", capacity.get())
          .put("version", appVersion);
      LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
      headers.put("Content-Type", "application/json");
      headers.put("Accept", "application/json");
      // 5000 ms read timeout; the transport caps connecting at 3000 ms.
      PeerAnswer r = transport.send(hub, "POST", "/v1/nodes/register", headers, request.toString().getBytes(StandardCharsets.UTF_8), 5000);
      JSONObject answer = r.body == null ? null : new JSONObject(r.body);
      // Anything other than a 200 with a body is a failure. The hub's error code and message are
      // appended when the answer carries them.
      if (r.status != 200 || answer == null) {
        JSONObject err = answer == null ? null : answer.optJSONObject("error");
        status = "hub answered " + r.status + (err == null ? "" : " " + err.optString("code") + ": " + err.optString("message"));
      } else {
        gw = answer.optString("hub", null);
        nodeId = answer.optString("node", null);
      }
    } catch (IOException e) {
      status = "hub unreachable: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
    } catch (JSONException | RuntimeException e) {
      status = "bad answer from hub: " + e.getMessage();
    }
    synchronized (this) {
      // The status and the success fields are written together under the lock. A failure leaves
      // the earlier names and lastOkMs as they were.
      error = status;
      if (status == null) {
        // Monotonic milliseconds from nanoTime: only differences between readings mean anything,
        // not wall-clock time.
        lastOkMs = System.nanoTime() / 1000000L; hubName = gw; nodeName = nodeId;
      }
    }
  }
}
