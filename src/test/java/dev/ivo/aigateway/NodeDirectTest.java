/*
 * Tests a node that links to a StandinHub and also serves its own direct HTTPS lane on a loopback
 * port. Each test calls start first. start boots the hub with its output discarded, installs node
 * files that point at that hub with an added directPort entry, and turns on the charging
 * protections and serving. It then pumps the device until the hub link state reads 4 and the
 * direct lane has an advert. stop shuts the device down before the hub. The tests check single-use
 * hub tickets on the direct lane, the battery pause, and package installs checked against sha256.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.hub.StandinHub;

/** A node linked to the hub stand-in, with its direct lane on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NodeDirectTest {

    /**
     * Set by start; stop checks each for null, so a test that fails before start still tears down
     * cleanly.
     */
    StandinHub hub;
    DeviceHost device;
    String direct;

    void start() throws Exception {
        hub = new StandinHub(0, HubLinkTest.HUB_TOKEN);
        // Hub output goes to a null stream so its logging does not fill the test output.
        hub.out = new java.io.PrintStream(java.io.OutputStream.nullOutputStream());
        hub.startHub();
        // The port is picked before install because it is written into the node's files as a JSON
        // fragment appended after the hub link JSON.
        int port = Fixtures.freePort();
        device = new DeviceHost();
        device.install(Fixtures.nodeFiles(Files.createTempDirectory("node").toFile(), hub.hubLinkJson(),
                ",\"directPort\":" + port));
        GatewayActions.setProtections(device.app, new OwnerProtections$Rules(true, false, 0, 0, true));
        GatewayActions.setServing(device.app, true);
        // Requests are only made once the core exists, its hub link state reads 4 and the direct
        // lane has published an advert; after 30 seconds the wait gives up and the assertion
        // fails.
        assertTrue(device.pumpUntil(() -> CoreHolder.current() != null && CoreHolder.current().hubLink.status().state == 4
                && CoreHolder.current().direct.advert != null, 30_000));
        direct = "https://127.0.0.1:" + port;
    }

    @After
    public void stop() {
        if (device != null) device.shutdown();
        if (hub != null) hub.stop();
    }

    /**
     * Creates only the target's parent folders, not the target itself, so Files.move can rename a
     * built package folder to served/name/version.
     */
    static Path mkdirs(File target) {
        target.getParentFile().mkdirs();
        return target.toPath();
    }

    /**
     * Posts an 8x8 PNG to the emb model's run endpoint, sending the ticket under the Ticket scheme
     * instead of Bearer.
     */
    Response run(OkHttpClient http, String ticket) throws Exception {
        return http.newCall(new Request.Builder().url(direct + "/v1/models/emb/run")
                .header("Authorization", "Ticket " + ticket)
                .post(RequestBody.create(Fixtures.png(8, 8, 5), MediaType.get("image/png"))).build()).execute();
    }

    @Test
    public void aTicketFromTheHubRunsOnceOnTheDirectLane() throws Exception {
        start();
        OkHttpClient http = Fixtures.client();
        // The hub issues a ticket for model emb, and the three calls show it is honoured once: the
        // first use gets 200, the replay gets 401, and a malformed ticket also gets 401.
        String ticket = hub.ticket("emb", "1", 1, "app-x");
        try (Response r = run(http, ticket)) {
            assertEquals(200, r.code());
        }
        try (Response r = run(http, ticket)) {
            assertEquals(401, r.code());
        }
        try (Response r = run(http, "not.a-ticket")) {
            assertEquals(401, r.code());
        }
        assertNotNull("usage records reach the hub", hub.awaitMessage("directUsage", 20_000));
    }

    @Test
    public void onBatteryUnderTheChargingRuleServingPausesAndResumes() throws Exception {
        start();
        OkHttpClient http = Fixtures.client();
        // Unplugging makes the node stop serving under the charging rule. While paused, /health
        // answers 503 with Retry-After 60 and a body mentioning battery. Plugging back in brings
        // /livez back to 200.
        device.battery(false);
        assertTrue(device.pumpUntil(() -> !dev.ivo.aigateway.lifecycle.ProtectionGate.NODE.serving(), 10_000));
        try (Response r = http.newCall(new Request.Builder().url(direct + "/health").build()).execute()) {
            assertEquals(503, r.code());
            assertEquals("60", r.header("Retry-After"));
            assertTrue(r.body().string().contains("on battery"));
        }
        device.battery(true);
        assertTrue(device.pumpUntil(() -> dev.ivo.aigateway.lifecycle.ProtectionGate.NODE.serving(), 10_000));
        try (Response r = http.newCall(new Request.Builder().url(direct + "/livez").build()).execute()) {
            assertEquals(200, r.code());
        }
    }

    @Test
    public void aPackageInstallsFileByFileFromTheHubAndABadFileIsRefused() throws Exception {
        start();
        File served = Files.createTempDirectory("hub-packages").toFile();
        File built = Fixtures.modelPackage(Files.createTempDirectory("built").toFile(), "extra", "{\"kind\":\"embedding\",\"dim\":8}", 8, null);
        Files.move(built.toPath(), mkdirs(new File(served, "extra/1")));
        // Pointing the hub at the served folder lets env.install fetch the package from its
        // name/version layout and report "installed extra v1".
        hub.packages = served;
        GatewayLog env = new GatewayLog(device.app, CoreHolder.recipes(device.app));
        assertEquals("installed extra v1", env.install("extra", "1"));
        assertTrue(new File(device.app.getFilesDir(), "packages/extra/m.tflite").isFile());

        File broken = Fixtures.modelPackage(Files.createTempDirectory("built").toFile(), "broken", "{\"kind\":\"embedding\",\"dim\":8}", 8, null);
        // Appending bytes to m.tflite after the package is built makes its hash differ from the
        // recorded sha256, so install must throw and leave no packages/broken folder behind.
        Files.write(new File(broken, "m.tflite").toPath(), "# tampered\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        Files.move(broken.toPath(), mkdirs(new File(served, "broken/1")));
        try {
            env.install("broken", "1");
            throw new AssertionError("a file that does not match its sha256 was installed");
        } catch (Exception refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("sha256 mismatch"));
        }
        assertTrue(!new File(device.app.getFilesDir(), "packages/broken").exists());
    }
}
