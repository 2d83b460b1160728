package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;
import dev.ivo.aigateway.node.HubLink;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.hub.StandinHub;

@RunWith(RobolectricTestRunner.class)
public class HubLinkTest {

    static final String HUB_TOKEN = "hub-token-0123456789abcdefghijklmnopqrstuv";
    StandinHub hub;
    DeviceHost device;

    HubLink start(String token) throws Exception {
        hub = new StandinHub(0, HUB_TOKEN);
        hub.heartbeatSec = 5;
        hub.out = new java.io.PrintStream(java.io.OutputStream.nullOutputStream());
        hub.startHub();
        device = new DeviceHost();
        JSONObject link = hub.hubLinkJson().put("token", token);
        device.install(Fixtures.nodeFiles(Files.createTempDirectory("node").toFile(), link,
                ",\"directPort\":" + Fixtures.freePort()));
        // The owner allows serving while charging, whatever the screen does.
        GatewayActions.setProtections(device.app, new OwnerProtections$Rules(true, false, 0, 0, true));
        GatewayActions.setServing(device.app, true);
        assertTrue(device.pumpUntil(() -> CoreHolder.current() != null && CoreHolder.current().hubLink.running, 30_000));
        return CoreHolder.current().hubLink;
    }

    @After
    public void stop() {
        if (device != null) device.shutdown();
        if (hub != null) hub.stop();
    }

    @Test
    public void linkIsWelcomedBeatsAndAnswersPlainAndSealedJobs() throws Exception {
        HubLink link = start(HUB_TOKEN);
        assertTrue(device.pumpUntil(() -> link.status().state == 4, 20_000));
        assertNotNull(hub.awaitMessage("heartbeat", 15_000));

        String id = hub.run("emb", Fixtures.png(16, 12, 1), "image/png");
        JSONObject result = hub.awaitResult(id, 20_000);
        assertEquals(200, result.getInt("status"));
        assertEquals(8, result.getJSONObject("body").getJSONObject("output").getJSONArray("embedding").length());

        String sealed = hub.runSealed("cls", Fixtures.png(16, 12, 2));
        JSONObject answer = hub.awaitResult(sealed, 20_000);
        assertEquals(200, answer.getInt("status"));
        assertTrue(answer.toString(), answer.optBoolean("opened"));
        assertEquals(2, answer.getJSONObject("body").getJSONObject("output").getJSONArray("labels").length());

        hub.close(4409, "another node took this name");
        assertTrue(device.pumpUntil(() -> link.status().state == 5, 10_000));
        assertTrue(link.status().backoffSeconds >= 25);
    }

    @Test
    public void aWrongTokenIsRefusedAndTheStatusSaysSo() throws Exception {
        HubLink link = start("not-the-hub-token-0123456789abcdefghijklmn");
        assertTrue(device.pumpUntil(() -> link.status().lastError != null, 20_000));
        assertTrue(link.status().lastError, link.status().lastError.contains("rejected the node token"));
    }
}
