package dev.ivo.aigateway.direct;

import dev.ivo.aigateway.sched.Clock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable buffer of direct-port usage records. Records are sent to the hub
 * as directUsage messages in batches of 50 and kept on disk until sent.
 */
public final class DirectUsage {
  public final File store;                  // node-side; null for recipients
  public final ArrayList<JSONObject> pending = new ArrayList<>();
  public final Clock clock;
  public volatile Sender sender;
  public long servedOk;

  public DirectUsage(File store) {
    this.store = store;
    this.clock = Clock.WALL;
    // A null or missing store starts with an empty buffer, and nothing is read.
    if (store == null || !store.isFile()) return;
    try {
      JSONArray a = new JSONArray(new String(
          Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
      synchronized (this) {
        // entries without a jti are skipped
        for (int i = 0; i < a.length(); i++) {
          JSONObject u = a.optJSONObject(i);
          if (u != null && u.has("jti")) pending.add(u);
        }
        // keep at most the newest 5000 entries
        while (pending.size() > 5000) pending.remove(0);
      }
    } catch (IOException | JSONException e) {
      // corrupt store must not block the direct port
    }
  }

  /** sends the buffer in batches of 50 while a sender is set and accepts them */
  public final synchronized void flush() {
    // The volatile field is read once, so every batch in this flush goes to the same sender even
    // if the field changes meanwhile.
    Sender sender = this.sender;
    boolean sentAny = false;
    while (!pending.isEmpty() && sender != null) {
      // Example: 120 pending records go out as batches of 50, 50 and 20.
      int n = Math.min(50, pending.size());
      JSONArray batch = new JSONArray();
      for (int i = 0; i < n; i++) batch.put(pending.get(i));
      String message;
      try {
        message = new JSONObject()
            .put("type", "directUsage").put("items", batch).toString();
      } catch (JSONException e) { throw new IllegalStateException(e); }
      /* a failed send keeps the batch; it is retried next flush. */
      boolean ok = false;
      try {
        // A send that throws counts as refused, and its batch stays.
        ok = sender.send(message);
      } catch (RuntimeException e) {}
      if (!ok) break;
      // The first n records are dropped only after the sender accepts them, so a refusal loses
      // nothing.
      pending.subList(0, n).clear();
      sentAny = true;
    }
    // sent items must leave the durable store or they repost next start
    if (sentAny || pending.size() >= 50) persist();
  }

  public final synchronized int pending() { return pending.size(); }

  /** Writes the buffer to a temporary file, fsyncs it and renames it over
   *  the store. Best-effort: an IOException only costs durability. */
  public final void persist() {
    // Without a store (the recipient side), records live only in memory.
    if (store == null) return;
    JSONArray arr = new JSONArray();
    for (JSONObject u : pending) arr.put(u);
    // The temporary file sits beside the store, so the rename stays in one directory. A failed
    // rename leaves the previous store in place.
    File tmp = new File(store.getPath() + ".tmp");
    try {
      File dir = store.getParentFile();
      if (dir != null && !dir.isDirectory() && !dir.mkdirs())
        throw new IOException("cannot create " + dir);
      try (FileOutputStream o = new FileOutputStream(tmp)) {
        o.write(arr.toString().getBytes(StandardCharsets.UTF_8));
        o.getFD().sync();   // fsync or the rename alone can still lose us
      }
      if (!tmp.renameTo(store)) throw new IOException("cannot replace " + store.getName());
    } catch (IOException e) {
      // best effort: only durability is lost
    }
  }
}
