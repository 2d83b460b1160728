/*
 * Tests the peers feature of a served gateway. A second gateway runs in the same process with its
 * own files and TLS server. It is listed with its models, serves requests routed through the first
 * gateway, and is marked unreachable once stopped. Another test checks mDNS advertising and
 * discovery through Robolectric's NsdManager shadow, feeding found and resolved services to the
 * registered listeners by hand. start comes from ServingGatewayTest and takes the peer entry as an
 * extra conf fragment. JUnit runs stopPeer before the base class's stop.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import dev.ivo.aigateway.probe.ProbeBench;
import dev.ivo.aigateway.runtime.RuntimeContext;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeersTest extends ServingGatewayTest {

    static final String PEER_TOKEN = "peer-token-0123456789abcdefghijklmnopqrs";
    GatewayCore peerCore;
    GatewayServer peerServer;

    @After
    public void stopPeer() {
        if (peerServer != null) peerServer.stop();
        if (peerCore != null) peerCore.stop();
    }

    /**
     * A second gateway, as on another device: its own gateway.conf, key store and package "far",
     * built by GatewayCore.create and served over TLS by a GatewayServer. Returns its entry for
     * the app's "peers" list.
     */
    JSONObject startPeer() throws Exception {
        // The peer gets its own temp folder holding gateway.p12, gateway.conf and packages/far.
        // Its conf uses keystore password secret and one token mapped to test-gw, the name the run
        // response later reports as via.
        File dir = Files.createTempDirectory("peer").toFile();
        int port = Fixtures.freePort();
        Fixtures.keystore(new File(dir, "gateway.p12"));
        Files.write(new File(dir, "gateway.conf").toPath(), ("{\"name\":\"peer-gw\",\"port\":" + port
                + ",\"keystore_password\":\"secret\",\"tokens\":{\"" + PEER_TOKEN + "\":\"test-gw\"}}").getBytes(StandardCharsets.UTF_8));
        Fixtures.modelPackage(new File(dir, "packages"), "far", "{\"kind\":\"embedding\",\"dim\":4,\"normalize\":true}", 4, null);
        peerCore = GatewayCore.create(new File(dir, "files"), dir, new File(dir, "models"), new File(dir, "packages"), "1",
                new RuntimeContext(RuntimeEnvironment.getApplication()), new ProbeBench((byte) 0), new ProbeBench((byte) 1),
                new BitmapReleaseHook(), new GatewayLog((byte) 0),
                new LazyValue(RuntimeEnvironment.getApplication(), (byte) 1), null, null, null, null);
        KeyStore ks = keystore(new File(dir, "gateway.p12"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        // The server answers through the hubLan handler over the peer core's API. It is secured
        // with the keystore's key and started with a 5000 ms socket read timeout.
        peerServer = new GatewayServer("127.0.0.1", port, GatewayServerHandler.hubLan(peerCore.api));
        peerServer.makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, kmf), null);
        peerServer.start(5000);
        // The entry carries the peer's name, URL, token and the SHA-256 hex of its gateway
        // certificate, ready to drop into the first gateway's peers array.
        return new JSONObject().put("name", "peer-gw").put("url", "https://127.0.0.1:" + port).put("token", PEER_TOKEN)
                .put("certSha256", Helpers.sha256Hex(ks.getCertificate("gateway").getEncoded()));
    }

    static KeyStore keystore(File p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, "secret".toCharArray());
        }
        return ks;
    }

    /**
     * Reads GET /v1/peers with the fixture token; any reply other than 200 fails the assertion
     * inside the caller.
     */
    JSONObject peers() throws Exception {
        try (Response r = call("GET", "/v1/peers", Fixtures.TOKEN, null)) {
            assertEquals(200, r.code());
            return new JSONObject(r.body().string());
        }
    }

    @Test
    public void aConfiguredPeerIsListedWithItsModelsServesThemAndIsMarkedDownWhenGone() throws Exception {
        JSONObject entry = startPeer();
        start(",\"peers\":[" + entry + "]");
        // The first gateway may not have checked the peer yet, so this polls until the first peer
        // reads reachable. JSON errors are wrapped in IllegalStateException because the lambda
        // cannot throw checked exceptions.
        assertTrue(device.pumpUntil(() -> {
            try {
                return peers().getJSONArray("peers").getJSONObject(0).getBoolean("reachable");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20_000));
        JSONObject listed = peers().getJSONArray("peers").getJSONObject(0);
        assertEquals("peer-gw", listed.getString("name"));
        assertEquals("far", listed.getJSONArray("models").getString(0));

        RequestBody png = RequestBody.create(Fixtures.png(8, 8, 5), PNG);
        // Running far through the first gateway returns the peer's 4-value embedding, with
        // servedBy naming the peer and via reading test-gw.
        try (Response r = call("POST", "/v1/models/far/run", Fixtures.TOKEN, png)) {
            JSONObject out = new JSONObject(r.body().string());
            assertEquals(out.toString(), 200, r.code());
            assertEquals(4, out.getJSONObject("output").getJSONArray("embedding").length());
            assertEquals("peer-gw", out.getString("servedBy"));
            assertEquals("test-gw", out.getString("via"));
        }

        // Once the peer's server stops, the same run gets 502 bad_gateway, and the peers list
        // shows reachable false with a non-null error.
        peerServer.stop();
        try (Response r = call("POST", "/v1/models/far/run", Fixtures.TOKEN, png)) {
            assertEquals(502, r.code());
            assertEquals("bad_gateway", error(r).getString("code"));
        }
        listed = peers().getJSONArray("peers").getJSONObject(0);
        assertFalse(listed.getBoolean("reachable"));
        assertFalse(listed.isNull("error"));
    }

    @Test
    public void theGatewayIsAdvertisedAndAResolvedGatewayIsListedAsDiscovered() throws Exception {
        start("");
        NsdManager nsd = device.app.getSystemService(NsdManager.class);
        NsdServiceInfo self = new NsdServiceInfo();
        self.setServiceName("test-gw");
        self.setServiceType("_aigateway._tcp");
        // The registration listener is looked up by an NsdServiceInfo with the gateway's service
        // name and type. The info registered under it is then checked for port, name and
        // certSha256.
        NsdServiceInfo advert = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(self));
        // The expected port is parsed from the end of base: a base ending in ":8443" gives 8443.
        assertEquals(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)), advert.getPort());
        assertEquals("test-gw", new String(advert.getAttributes().get("name"), StandardCharsets.UTF_8));
        KeyStore own = keystore(new File(device.app.getExternalFilesDir(null), "gateway.p12"));
        assertEquals(Helpers.sha256Hex(own.getCertificate("gateway").getEncoded()),
                new String(advert.getAttributes().get("certSha256"), StandardCharsets.UTF_8));

        // Android hands the node browser what it finds, then the resolved service to its resolve listener.
        NsdManager.DiscoveryListener browser = shadowOf(nsd).getDiscoveryListeners("_aigateway-node._tcp").get(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("lab-node");
        found.setServiceType("_aigateway-node._tcp");
        browser.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("lab-node");
        resolved.setServiceType("_aigateway-node._tcp");
        // The resolved node carries host, port and TXT attributes. Its certSha256 is 32 uppercase
        // byte pairs joined by colons, and the listing must return it as 64 lowercase hex digits
        // without colons.
        resolved.setHost(InetAddress.getByName("192.0.2.7"));
        resolved.setPort(9443);
        resolved.setAttribute("name", "lab-node");
        resolved.setAttribute("version", "2.1");
        resolved.setAttribute("certSha256", "AB:".repeat(31) + "AB");
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
        // Its own advert, found by the hub browser, is not listed.
        shadowOf(nsd).getDiscoveryListeners("_aigateway._tcp").get(0).onServiceFound(self);
        // The gateway's own advert goes through the same resolve path with a loopback host, so the
        // single discovered entry shows it is filtered out.
        advert.setHost(InetAddress.getByName("127.0.0.1"));
        shadowOf(nsd).getResolveListeners(self).get(0).onServiceResolved(advert);

        JSONArray discovered = peers().getJSONArray("discovered");
        assertEquals(1, discovered.length());
        JSONObject lab = discovered.getJSONObject(0);
        assertEquals("lab-node", lab.getString("name"));
        assertEquals("node", lab.getString("kind"));
        assertEquals("https://192.0.2.7:9443", lab.getString("url"));
        assertEquals("ab".repeat(32), lab.getString("certSha256"));
    }
}
