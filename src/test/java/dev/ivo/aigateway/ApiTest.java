/*
 * Drives the running gateway over HTTPS through the base test's start and call helpers. Each test
 * starts it with a settings fragment, sends requests with or without Fixtures.TOKEN, and checks
 * status codes, headers and JSON bodies. The expected counts match the emb and cls packages and
 * the test-gw name that Fixtures.appFiles writes: two models, eight embedding values and three
 * labels. Besides the answers, the first test checks what each call leaves behind: the metrics
 * counter, the recent jobs and the audit log.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest extends ServingGatewayTest {

    @Test
    public void routesAnswerAClientWithItsTokenAndMeasureEveryCall() throws Exception {
        start("");
        // /livez is called with no token and still answers 200.
        try (Response r = call("GET", "/livez", null, null)) {
            assertEquals(200, r.code());
        }
        try (Response r = call("GET", "/v1/models", Fixtures.TOKEN, null)) {
            // Two models are expected, emb and cls.
            assertEquals(2, new JSONObject(r.body().string()).getJSONArray("models").length());
        }
        // The picture is 32×24 while the model's input is 4×4, yet the answer still holds emb's
        // eight values. servedBy is the name from gateway.conf.
        try (Response r = call("POST", "/v1/models/emb/run", Fixtures.TOKEN, RequestBody.create(Fixtures.png(32, 24, 1), PNG))) {
            assertEquals(200, r.code());
            JSONObject out = new JSONObject(r.body().string());
            assertEquals(8, out.getJSONObject("output").getJSONArray("embedding").length());
            assertEquals("test-gw", out.getString("servedBy"));
        }
        try (Response r = call("POST", "/v1/models/cls/run", Fixtures.TOKEN, RequestBody.create(Fixtures.png(8, 8, 2), PNG))) {
            JSONObject labels = new JSONObject(r.body().string()).getJSONObject("output").getJSONArray("labels").getJSONObject(0);
            // cls has three labels, and the top one must be one of them.
            assertTrue(labels.getString("label").matches("cat|dog|bird"));
        }
        try (Response r = call("POST", "/v1/embed", Fixtures.TOKEN, RequestBody.create(Fixtures.png(8, 8, 3), PNG))) {
            // /v1/embed names no model, so it runs the default embedding model emb and reports
            // emb's dim of 8.
            assertEquals(8, new JSONObject(r.body().string()).getInt("dim"));
        }
        try (Response r = call("GET", "/metrics", Fixtures.TOKEN, null)) {
            // The emb count is 2 because the run call and the /v1/embed call both count under emb.
            assertTrue(r.body().string().contains("aigateway_requests_total{model=\"emb\",status=\"200\"} 2"));
        }
        long now = System.currentTimeMillis();

        // Every job recorded since start must carry a time within a minute of now.
        for (Object o : CoreHolder.current().api.recent.jobs)
            assertTrue(Math.abs(((dev.ivo.aigateway.api.RecentJobs.Job) o).atMs - now) < 60_000);
        File audit = new File(device.app.getExternalFilesDir(null), "audit.jsonl");
        // Six calls were made above, so the audit log must hold at least six lines.
        assertTrue(Files.readAllLines(audit.toPath()).size() >= 6);
    }

    @Test
    public void everyRefusalAnswersItsStatusAndErrorCode() throws Exception {
        // maxBodyMB 1 caps bodies at 1 MiB, which the 413 case below exceeds by one byte.
        start(",\"maxBodyMB\":1");
        // With no token the answer is 401, with a Bearer challenge and the unauthorized error
        // code.
        try (Response r = call("GET", "/health", null, null)) {
            assertEquals(401, r.code());
            assertEquals("Bearer", r.header("WWW-Authenticate"));
            assertEquals("unauthorized", error(r).getString("code"));
        }
        try (Response r = call("GET", "/health", "wrong-token-0123456789abcdefghijklmnopq", null)) {
            assertEquals(401, r.code());
        }
        // /health accepts only GET, as the Allow header reports.
        try (Response r = call("DELETE", "/health", Fixtures.TOKEN, null)) {
            assertEquals(405, r.code());
            assertEquals("GET", r.header("Allow"));
        }
        // An empty body with no media type is answered 411.
        try (Response r = call("POST", "/v1/models/emb/run", Fixtures.TOKEN, RequestBody.create(new byte[0]))) {
            assertEquals(411, r.code());
        }
        // (1 << 20) + 1 = 1,048,577 bytes, one byte over the 1 MiB cap.
        try (Response r = call("POST", "/v1/models/emb/run", Fixtures.TOKEN, RequestBody.create(new byte[(1 << 20) + 1], PNG))) {
            assertEquals(413, r.code());
        }
        try (Response r = call("POST", "/v1/models/nope/run", Fixtures.TOKEN, RequestBody.create(Fixtures.png(4, 4, 4), PNG))) {
            assertEquals(404, r.code());
            assertEquals("model_not_found", error(r).getString("code"));
        }
        try (Response r = call("GET", "/v1/nowhere", Fixtures.TOKEN, null)) {
            assertEquals(404, r.code());
        }
    }

    @Test
    public void aClientOverItsRateIsToldToComeBack() throws Exception {
        // At two calls a minute, the first two pass and the third in the same minute gets 429 with
        // a Retry-After header.
        start(",\"rateLimitPerMinute\":2");
        for (int i = 0; i < 2; i++) try (Response r = call("GET", "/health", Fixtures.TOKEN, null)) {
            assertEquals(200, r.code());
        }
        try (Response r = call("GET", "/health", Fixtures.TOKEN, null)) {
            assertEquals(429, r.code());
            assertNotNull(r.header("Retry-After"));
        }
    }

    @Test
    public void aNodeWithANodeTokenRegistersOnTheHubAndIsListed() throws Exception {
        String nodeToken = "node-token-0123456789abcdefghijklmnopqrst";
        // The client token maps to a plain name, while the node token maps to an object with node
        // true.
        start(",\"tokens\":{\"" + Fixtures.TOKEN + "\":\"tester\",\"" + nodeToken + "\":{\"client\":\"node-b\",\"node\":true}}");
        // certSha256 is 64 hex characters, the length of a SHA-256 digest in hex.
        String registration = new JSONObject().put("name", "node-b").put("url", "https://127.0.0.1:9443")
                .put("certSha256", "ab".repeat(32)).put("callbackToken", "callback-0123456789abcdefghijklmnopqrstu")
                .put("models", new org.json.JSONArray().put(new JSONObject().put("id", "faces").put("version", "2")))
                .toString();
        try (Response r = call("POST", "/v1/nodes/register", nodeToken, RequestBody.create(registration, MediaType.get("application/json")))) {
            assertEquals(200, r.code());
            // The hub answers with the registration's time to live.
            assertEquals(90, new JSONObject(r.body().string()).getInt("ttlSeconds"));
        }
        try (Response r = call("GET", "/v1/nodes", nodeToken, null)) {
            // The node token is refused for listing.
            assertEquals("a node token may only register", 403, r.code());
        }
        try (Response r = call("GET", "/v1/nodes", Fixtures.TOKEN, null)) {
            // Listed with the client token, node-b shows the one model id it registered.
            JSONObject node = new JSONObject(r.body().string()).getJSONArray("nodes").getJSONObject(0);
            assertEquals("node-b", node.getString("name"));
            assertEquals("faces", node.getJSONArray("models").getString(0));
        }
    }
}
