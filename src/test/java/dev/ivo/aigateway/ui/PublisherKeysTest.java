package dev.ivo.aigateway.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.DeviceHost;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.MainActivity;
import dev.ivo.aigateway.trust.TestKey;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.hub.StandinHub;

/** Publisher keys the hub offers in its pairing answer, put to the owner one prompt at a time. */
@RunWith(RobolectricTestRunner.class)
public class PublisherKeysTest {

    StandinHub hub;
    DeviceHost device;

    @After
    public void stop() {
        // Device first, then the hub it was paired with; either may be null if setup failed part
        // way.
        if (device != null) device.shutdown();
        if (hub != null) hub.stop();
    }

    /** The owner's prompt, once one showing {@code text} is on screen. */
    AlertDialog prompt(String text) throws InterruptedException {
        // Polls until the newest dialog is an AlertDialog that is showing and contains a text view
        // reading text, failing after 30 s.
        assertTrue(text, device.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing()
                && Screens.find(d.getWindow().getDecorView(), 0, text) != null, 30_000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void anOfferedKeyTrustedGoesToGatewayConfAndAnIgnoredOneIsNotAskedAgain() throws Exception {
        TestKey trusted = new TestKey(), ignored = new TestKey();
        // Port 0 lets the hub pick a free port, read back later through hub.port().
        hub = new StandinHub(0, "hub-token-0123456789abcdefghijklmnopqrstuv");
        // Discards the hub's log output.
        hub.out = new java.io.PrintStream(java.io.OutputStream.nullOutputStream());
        // Both keys are offered in the pairing answer; the owner will accept one and decline the
        // other.
        hub.offeredPublishers = new JSONArray()
                .put(new JSONObject().put("keyId", trusted.id).put("publicKey", trusted.b64))
                .put(new JSONObject().put("keyId", ignored.id).put("publicKey", ignored.b64));
        hub.startHub();
        device = new DeviceHost();
        // Pairing payload carrying the hub URL, a fresh one-time code and the hub certificate's
        // SHA-256, passed as the "pair" extra.
        String payload = new JSONObject().put("v", 1).put("hub", "https://127.0.0.1:" + hub.port())
                .put("code", hub.newCode()).put("hubCertSha256", hub.certSha256).toString();
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("pair", payload));
        MainActivity main = Screens.open(device, WelcomeFragment.class, launch);

        // The first prompt names the hub URL; accepting it starts pairing, after which each
        // offered key gets its own prompt.
        prompt("https://127.0.0.1:" + hub.port()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        prompt(trusted.id).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        prompt(ignored.id).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(device.pumpUntil(() -> CoreHolder.store(device.app).count(2) == 1, 10_000));
        String conf = new String(Files.readAllBytes(CoreHolder.confFile(device.app).toPath()));
        // Only the accepted key is written to trustedPublishers in the gateway config file.
        JSONArray publishers = new JSONObject(conf).getJSONArray("trustedPublishers");
        assertEquals(1, publishers.length());
        assertEquals(trusted.id, publishers.getJSONObject(0).getString("keyId"));

        // Back to the app: the keys the hub offered are reviewed again, the ignored one is not asked.
        launch.pause().resume();
        // Waits for an empty task on GatewayActions.IO, then pumps, so any prompt raised by the
        // resume has had a chance to appear.
        GatewayActions.IO.submit(() -> {}).get();
        device.pump();
        // No prompt shows: the trusted key is already in the config and the declined one is
        // remembered.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("prompt"));
    }
}
