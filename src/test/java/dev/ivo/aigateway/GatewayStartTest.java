/*
 * Checks that the gateway starts and stops through the same entry points the app uses.
 * GatewayActions turns serving on or edits the config, and the test pumps the device until
 * GatewayService or CoreHolder shows the result. It then checks that result over HTTPS, in the
 * status text or in gateway.conf. Each test builds its own DeviceHost over a fresh temp folder,
 * while GatewayService's status, address and running values are static fields read directly.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dev.ivo.aigateway.ui.NotificationActionReceiver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayStartTest {

    @Test
    public void servingOnStartsTheGatewayAndThePauseActionStopsIt() throws Exception {
        // The port is picked before the files are written because Fixtures.appFiles takes it, and
        // the client later dials the same port.
        int port = Fixtures.freePort();
        DeviceHost device = new DeviceHost();
        device.install(Fixtures.appFiles(Files.createTempDirectory("app").toFile(), port));
        GatewayActions.setServing(device.app, true);
        // The status string is the failure message, so a timeout shows why the gateway never got
        // an address.
        assertTrue(GatewayService.status, device.pumpUntil(() -> GatewayService.address != null, 60_000));

        OkHttpClient http = Fixtures.client();
        String base = "https://127.0.0.1:" + port;
        // /livez is asked without a token and must answer 200, while /health is sent with the
        // bearer token.
        try (Response r = http.newCall(new Request.Builder().url(base + "/livez").build()).execute()) {
            assertEquals(200, r.code());
        }
        try (Response r = http.newCall(new Request.Builder().url(base + "/health")
                .header("Authorization", "Bearer " + Fixtures.TOKEN).build()).execute()) {
            JSONObject health = new JSONObject(r.body().string());
            // The app files hold the emb and cls packages, so health reports 2 installed.
            assertEquals(2, health.getJSONObject("models").getInt("installed"));
        }

        // The intent names NotificationActionReceiver explicitly, the receiver that handles the
        // pause action.
        device.app.sendBroadcast(new Intent("dev.ivo.aigateway.action.PAUSE_SERVING")
                .setClass(device.app, NotificationActionReceiver.class));
        assertTrue(device.pumpUntil(() -> !GatewayService.running, 10_000));
        // Once stopped, any response at all fails the test, even an error code; only an
        // IOException from the refused connection passes.
        try (Response r = http.newCall(new Request.Builder().url(base + "/livez").build()).execute()) {
            throw new AssertionError("still listening: " + r.code());
        } catch (IOException expected) {
            // Pausing is saved, so "enabled" must read false; the default of true makes a missing
            // key fail too.
            assertFalse(device.app.getSharedPreferences("gateway", 0).getBoolean("enabled", true));
        }
    }

    @Test
    public void withoutGatewayConfNothingListens() throws Exception {
        // Nothing is installed, so there is no gateway.conf and startup must end in an error
        // status that names it.
        DeviceHost device = new DeviceHost();
        GatewayActions.setServing(device.app, true);
        assertTrue(device.pumpUntil(() -> GatewayService.status.startsWith("error"), 30_000));
        assertTrue(GatewayService.status, GatewayService.status.contains("gateway.conf not found"));
        device.shutdown();
    }

    @Test
    public void aConfigEditRewritesGatewayConfAndReplacesTheRunningCore() throws Exception {
        DeviceHost device = new DeviceHost();
        device.install(Fixtures.appFiles(Files.createTempDirectory("app").toFile(), Fixtures.freePort()));
        GatewayActions.setServing(device.app, true);
        assertTrue(device.pumpUntil(() -> GatewayService.address != null, 60_000));
        GatewayCore before = CoreHolder.current();

        String[] refused = new String[1];
        // Port 80 is refused, and the callback gets an error that mentions the port.
        GatewayActions.setConfig(device.app, "port", 80, error -> refused[0] = error);
        assertTrue(device.pumpUntil(() -> refused[0] != null, 10_000));
        assertTrue(refused[0], refused[0].contains("port"));

        GatewayActions.setConfig(device.app, "rateLimitPerMinute", 7, error -> {});
        // A valid edit replaces the core, so the test waits for a new non-null instance that again
        // has an address.
        assertTrue(device.pumpUntil(() -> CoreHolder.current() != null && CoreHolder.current() != before
                && GatewayService.address != null, 60_000));
        assertEquals(7, CoreHolder.current().config.rateLimitPerMinute);
        String conf = new String(Files.readAllBytes(CoreHolder.confFile(device.app).toPath()));
        // The edit is written back to gateway.conf with a space after the colon.
        assertTrue(conf.contains("\"rateLimitPerMinute\": 7"));
        device.shutdown();
    }
}
