/*
 * Base for tests that start a gateway from fixture files with serving on and call its LAN API over
 * HTTPS. start splices extra JSON into gateway.conf before install and waits up to 60 seconds for
 * GatewayService.address. It then sets the client and base URL that call uses. stop shuts the
 * device down after each test.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;

/** A gateway started from its files with serving on, and its LAN API called over HTTPS. */
public abstract class ServingGatewayTest {

    static final MediaType PNG = MediaType.get("image/png");
    DeviceHost device;
    OkHttpClient http;
    String base;

    void start(String extraConf) throws Exception {
        int port = Fixtures.freePort();
        File files = Fixtures.appFiles(Files.createTempDirectory("app").toFile(), port);
        File conf = new File(files, "gateway.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        // When the fragment brings its own tokens, the fixture's tokens object is removed first so
        // the conf has no duplicate key; the pattern only matches an object without nested braces.
        if (extraConf.contains("\"tokens\"")) text = text.replaceFirst(",\"tokens\":\\{[^}]*\\}", "");
        // The fragment goes before the file's final brace, so it must begin with a comma, for
        // example start(",\"peers\":[...]"); an empty string leaves the conf unchanged.
        Files.write(conf.toPath(), text.replaceFirst("}$", extraConf + "}").getBytes(StandardCharsets.UTF_8));
        device = new DeviceHost().install(files);
        GatewayActions.setServing(device.app, true);
        assertTrue(GatewayService.status, device.pumpUntil(() -> GatewayService.address != null, 60_000));
        http = Fixtures.client();
        base = "https://127.0.0.1:" + port;
    }

    @After
    public void stop() {
        if (device != null) device.shutdown();
    }

    Response call(String method, String path, String token, RequestBody body) throws Exception {
        Request.Builder b = new Request.Builder().url(base + path).method(method, body);
        // A null token sends no Authorization header.
        if (token != null) b.header("Authorization", "Bearer " + token);
        return http.newCall(b.build()).execute();
    }

    static JSONObject error(Response r) throws Exception {
        return new JSONObject(r.body().string()).getJSONObject("error");
    }
}
