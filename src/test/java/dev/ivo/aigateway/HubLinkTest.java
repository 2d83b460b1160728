/*
 * Tests the node's outbound link to a hub, using StandinHub on a local port with a known token.
 * start launches the hub and writes node files that point at it. It sets owner protections that
 * let the node serve, turns serving on and waits for the core's HubLink to run. Each test then
 * drives the hub (jobs, a close, stop and restart, a trust update or registration) and pumps the
 * device until the link status, the log or gateway.conf shows the effect. The hub and the device
 * sit in fields so stop can tear both down after each test.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;
import dev.ivo.aigateway.node.HubLink;
import dev.ivo.aigateway.trust.Ed25519;
import dev.ivo.aigateway.trust.TestKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.hub.StandinHub;

@RunWith(RobolectricTestRunner.class)
public class HubLinkTest {

    /**
     * HubRoutesTest uses this token too, so hubs in both test classes accept the same node token.
     */
    static final String HUB_TOKEN = "hub-token-0123456789abcdefghijklmnopqrstuv";
    StandinHub hub;
    DeviceHost device;

    HubLink start(String token) throws Exception {
        return start(token, "");
    }

    HubLink start(String token, String extraConf) throws Exception {
        hub = new StandinHub(Fixtures.freePort(), HUB_TOKEN);
        // A 5 s heartbeat lets the heartbeat check finish inside its 15 s wait.
        hub.heartbeatSec = 5;
        // Hub output is thrown away here; aNodeOnAnHttpsHubRegistersItself captures it instead, to
        // read it.
        hub.out = new java.io.PrintStream(java.io.OutputStream.nullOutputStream());
        hub.startHub();
        device = new DeviceHost();
        // The link JSON comes from the hub with only the token replaced, so a wrong token is still
        // tried against the right address.
        JSONObject link = hub.hubLinkJson().put("token", token);
        // extraConf is appended after the directPort entry, so it must begin with a comma.
        device.install(Fixtures.nodeFiles(Files.createTempDirectory("node").toFile(), link,
                ",\"directPort\":" + Fixtures.freePort() + extraConf));
        // The owner allows serving while charging, whatever the screen does.
        GatewayActions.setProtections(device.app, new OwnerProtections$Rules(true, false, 0, 0, true));
        GatewayActions.setServing(device.app, true);
        // This waits only for the HubLink's running flag; each test then waits on status().state
        // itself.
        assertTrue(device.pumpUntil(() -> CoreHolder.current() != null && CoreHolder.current().hubLink.running, 30_000));
        return CoreHolder.current().hubLink;
    }

    @After
    public void stop() {
        // The null checks cover a test that failed before start created the device or the hub.
        if (device != null) device.shutdown();
        if (hub != null) hub.stop();
    }

    @Test
    public void linkIsWelcomedBeatsAndAnswersPlainAndSealedJobs() throws Exception {
        HubLink link = start(HUB_TOKEN);
        // Jobs are sent only after the link reaches state 4, and the heartbeat shows the node
        // keeps sending.
        assertTrue(device.pumpUntil(() -> link.status().state == 4, 20_000));
        assertNotNull(hub.awaitMessage("heartbeat", 15_000));

        // This is a plain job for emb with a 16×12 PNG, and the reply's output must hold an
        // 8-value embedding.
        String id = hub.run("emb", Fixtures.png(16, 12, 1), "image/png");
        JSONObject result = hub.awaitResult(id, 20_000);
        assertEquals(200, result.getInt("status"));
        assertEquals(8, result.getJSONObject("body").getJSONObject("output").getJSONArray("embedding").length());

        // The sealed job must come back with opened=true, and the classifier's output must hold
        // two labels.
        String sealed = hub.runSealed("cls", Fixtures.png(16, 12, 2));
        JSONObject answer = hub.awaitResult(sealed, 20_000);
        assertEquals(200, answer.getInt("status"));
        assertTrue(answer.toString(), answer.optBoolean("opened"));
        assertEquals(2, answer.getJSONObject("body").getJSONObject("output").getJSONArray("labels").length());
    }

    @Test
    public void aRejectionCloseGivesTheLongBackoff() throws Exception {
        HubLink link = start(HUB_TOKEN);
        assertTrue(device.pumpUntil(() -> link.status().state == 4, 20_000));
        // The hub closes with code 4409 and a reason, and the node must reach state 5 with a
        // backoff of at least 25 seconds.
        hub.close(4409, "another node took this name");
        assertTrue(device.pumpUntil(() -> link.status().state == 5, 10_000));
        assertTrue(link.status().backoffSeconds >= 25);
    }

    @Test
    public void aWrongTokenIsRefusedAndTheStatusSaysSo() throws Exception {
        // The token has the same shape as a real one but the hub does not accept it, and lastError
        // must carry the refusal wording.
        HubLink link = start("not-the-hub-token-0123456789abcdefghijklmn");
        assertTrue(device.pumpUntil(() -> link.status().lastError != null, 20_000));
        assertTrue(link.status().lastError, link.status().lastError.contains("rejected the node token"));
    }

    @Test
    public void aSignedTrustUpdateFromTheHubRotatesThePublisherKeys() throws Exception {
        // Key a is trusted from the start, while key b appears only in the update.
        TestKey a = new TestKey(), b = new TestKey();
        HubLink link = start(HUB_TOKEN, ",\"trustedPublishers\":[{\"keyId\":\"" + a.id + "\",\"publicKey\":\"" + a.b64 + "\"}]");
        assertTrue(device.pumpUntil(() -> link.status().state == 4, 20_000));
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("type", "trustUpdate");
        update.put("schema", 1);
        update.put("serial", 1);
        update.put("prev", 0);
        // The window starts a minute in the past, in whole seconds, so the update is already valid
        // when it arrives; it ends a day ahead.
        update.put("notBefore", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).minusSeconds(60).toString());
        update.put("notAfter", Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).plusSeconds(86_400).toString());
        update.put("add", List.of(Map.of("keyId", b.id, "publicKey", b.b64, "name", "next")));
        update.put("remove", List.of(a.id));
        // Key a signs the canonical JSON before "signatures" is added, so the signed bytes exclude
        // that field. The key being removed signs for its own replacement.
        String sig = a.signB64(Ed25519.write(update).getBytes(StandardCharsets.UTF_8));
        update.put("signatures", List.of(Map.of("keyId", a.id, "sig", sig)));
        // The update travels inside a "trust" message with an updates array, sent over the open
        // link.
        hub.send(new JSONObject().put("type", "trust").put("updates", new JSONArray().put(new JSONObject(update))).toString());
        File conf = CoreHolder.confFile(device.app);
        // Rotation shows up in gateway.conf, and the recent log becomes the failure message.
        boolean rotated = device.pumpUntil(() -> readConf(conf).contains(b.id), 20_000);
        assertTrue(String.join("\n", CoreHolder.log(device.app).recent()), rotated);
        // Key a's id must be gone from the file, not merely joined by b.
        assertTrue(!readConf(conf).contains(a.id));
    }

    /**
     * Returns "" on a read error, so the polling condition stays false instead of throwing while
     * the file is being rewritten.
     */
    static String readConf(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void whenTheHubGoesAwayTheNodeBacksOffAndReconnectsOnItsReturnWithTheProbe() throws Exception {
        HubLink link = start(HUB_TOKEN);
        assertTrue(device.pumpUntil(() -> link.status().state == 4, 20_000));
        assertNotNull(hub.awaitMessage("hello", 5_000));
        // The device probe starts with the core; the hello after it finishes carries it.
        assertTrue(device.pumpUntil(() -> ResultKt.latest != null, 60_000));
        // Stopping the hub and starting it again makes the node send a fresh hello, and this one
        // carries the finished probe.
        hub.stop();
        assertTrue(device.pumpUntil(() -> link.status().state == 5, 10_000));
        hub.start(0, true);
        assertTrue(device.pumpUntil(() -> link.status().state == 4, 20_000));
        // The probe must show: a CPU cluster with threads; litert-gpu first with positive fp32
        // matmul GFLOPS; a second runtime reporting no NPU on this host; and a gpu device at index
        // 1.
        JSONObject probe = hub.awaitMessage("hello", 5_000).getJSONObject("probe");
        assertTrue(probe.toString(), probe.getJSONObject("cpu").getJSONArray("clusters").getJSONObject(0).getInt("threads") > 0);
        JSONArray runtimes = probe.getJSONObject("bench").getJSONArray("runtimes");
        assertEquals("litert-gpu", runtimes.getJSONObject(0).getString("backend"));
        assertTrue(runtimes.getJSONObject(0).getDouble("fp32MatmulGflops") > 0);
        assertTrue(runtimes.getJSONObject(1).getString("error").contains("no NPU is available on this host"));
        assertEquals("gpu", probe.getJSONObject("tflite").getJSONArray("devices").getJSONObject(1).getString("type"));
    }

    @Test
    public void aNodeOnAnHttpsHubRegistersItself() throws Exception {
        // The hub starts on port 0, and the actual port is read back with hub.port().
        hub = new StandinHub(0, HUB_TOKEN);
        java.io.ByteArrayOutputStream said = new java.io.ByteArrayOutputStream();
        // Autoflush makes the registration line appear in said as soon as the hub prints it.
        hub.out = new java.io.PrintStream(said, true);
        hub.startHub();
        device = new DeviceHost();
        File files = Fixtures.appFiles(Files.createTempDirectory("node").toFile(), Fixtures.freePort());
        String conf = new String(Files.readAllBytes(new File(files, "gateway.conf").toPath()), StandardCharsets.UTF_8);
        // The final brace of gateway.conf is replaced with role node and a hub block. That block
        // holds the https URL, the shared token, the hub's pinned certificate SHA-256 and https
        // transport.
        Files.write(new File(files, "gateway.conf").toPath(), conf.replaceFirst("}$", ",\"role\":\"node\",\"hub\":{\"url\":\"https://127.0.0.1:"
                + hub.port() + "\",\"token\":\"" + HUB_TOKEN + "\",\"certSha256\":\"" + hub.certSha256 + "\",\"transport\":\"https\"}}")
                .getBytes(StandardCharsets.UTF_8));
        device.install(files);
        GatewayActions.setServing(device.app, true);
        // Registration is shown first by the hub's line naming test-gw, then by the registrar
        // storing the hub's name.
        assertTrue(device.pumpUntil(() -> said.toString().contains("register: name=test-gw"), 30_000));
        assertTrue(device.pumpUntil(() -> "standin-hub".equals(CoreHolder.current().registrar.hubName), 10_000));
    }
}
