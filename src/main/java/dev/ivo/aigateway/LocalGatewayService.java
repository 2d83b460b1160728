/*
 * Exposes the gateway to bound apps through IGatewayService. Each binder call first checks the
 * caller with caller(), then waits up to 30 seconds for the shared GatewayCore held by CoreHolder.
 * It answers with the JSON body of a GatewayApi response. The service acquires the core in
 * onCreate and releases it in onDestroy, so bound clients are served without the activity. If the
 * core is not ready or failed to start, both calls return an error body built from
 * CoreHolder.error() instead of throwing.
 */
package dev.ivo.aigateway;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SharedMemory;

import dev.ivo.aigateway.api.ApiEnums;
import dev.ivo.aigateway.api.GatewayApi;

/** Local AIDL bridge for owner apps on the device. */
public class LocalGatewayService extends Service {
  public final IGatewayService.Stub binder = new IGatewayService.Stub() {
    @Override public String listModels() {
      // caller() runs before the wait, so a caller without the permission gets a SecurityException
      // without blocking on the core.
      String caller = caller();
      GatewayCore core;
      try {
        core = CoreHolder.await(30_000L);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the wait counts as failed, so the call falls through
        // to the error body.
        Thread.currentThread().interrupt();
        core = null;
      }
      if (core == null) {
        String message = CoreHolder.error();
        return ApiEnums.error(19,
            message == null ? "gateway is starting, retry shortly"
                : "gateway failed to start: " + message).body;
      }
      GatewayApi a = core.api;
      // The models request goes through measured with the caller's local context and the labels
      // "local", "IPC" and "/v1/models", and the lambda lists models for that context's client.
      return a.measured(a.localCtx(caller), "local", "IPC", "/v1/models",
          c -> a.models(c.client, true)).body;
    }

    @Override public String run(String prompt, SharedMemory rgba8,
        int width, int height) {
      // Inside the try, so a refused caller's SharedMemory is closed too.
      try {
        String caller = caller();
        GatewayCore core;
        try {
          core = CoreHolder.await(30_000L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          core = null;
        }
        if (core == null) {
          String message = CoreHolder.error();
          return ApiEnums.error(19,
              message == null ? "gateway is starting, retry shortly"
                  : "gateway failed to start: " + message).body;
        }
        // A missing canvas is passed as zero bytes; otherwise the full size of the shared region
        // goes along with the requested width and height.
        long optionalBytes = rgba8 == null ? 0L : rgba8.getSize();
        return core.api.localRun(caller, prompt, width, height, optionalBytes,
            new SharedMemoryBitmap(rgba8, width, height)).body;
      } finally {
        if (rgba8 != null) rgba8.close();
      }
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    // Start/adopt the app's shared core so the binder works standalone.
    CoreHolder.acquire(this);
  }

  /** Checks the caller's permission and names the calling package. */
  public final String caller() {
    // checkCallingPermission only reports a grant while an incoming binder call is being handled,
    // so caller() must run on the thread serving the request.
    if (checkCallingPermission("dev.ivo.aigateway.permission.USE_GATEWAY")
        != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("requires dev.ivo.aigateway.permission.USE_GATEWAY");
    }
    final var uid = Binder.getCallingUid();
    android.content.pm.PackageManager packageManager = getPackageManager();
    final String[] packages = packageManager.getPackagesForUid(uid);
    // A uid shared by several packages is named by its first package; a uid with none is named
    // like "uid-10123".
    return packages == null || packages.length == 0 ? "uid-" + uid : packages[0];
  }

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override public boolean onUnbind(Intent intent) {
    // Returning false means onRebind is not called when clients bind again.
    return false;
  }

  @Override public void onDestroy() {
    CoreHolder.release();
    super.onDestroy();
  }
}
