/*
 * Robolectric test that installs the app fixture files, turns serving on and waits for
 * GatewayService to publish an address. It then opens Home, taps the "emb" model row and presses
 * the primary action on the detail screen's integrity card. It checks that the clipboard then
 * holds the sha256 from that package's manifest.json. The @After hook shuts the device down even
 * when an assertion fails.
 */
package dev.ivo.aigateway.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import dev.ivo.aigateway.DeviceHost;
import dev.ivo.aigateway.Fixtures;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.GatewayService;
import dev.ivo.aigateway.MainActivity;
import dev.ivo.aigateway.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelDetailTest {

    DeviceHost device;

    @After
    public void stop() {
        if (device != null) device.shutdown();
    }

    @Test
    public void theCopiedSha256IsTheManifests() throws Exception {
        device = new DeviceHost();
        File files = Fixtures.appFiles(Files.createTempDirectory("app").toFile(), Fixtures.freePort());
        device.install(files);
        GatewayActions.setServing(device.app, true);
        // The service status is the failure message, to show why it never got an address.
        assertTrue(GatewayService.status, device.pumpUntil(() -> GatewayService.address != null, 60_000));
        MainActivity main = Screens.open(device, HomeFragment.class);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("root");
        // Model rows arrive asynchronously, so the looper is pumped until the "emb" title appears.
        assertTrue(device.pumpUntil(() -> Screens.find(home.models, R.id.model_title, "emb") != null, 30_000));

        Screens.click(Screens.find(home.models, R.id.model_title, "emb"));
        // Lets the fragment transaction started by the click run before the "model" fragment is
        // looked up.
        device.pump();
        ModelDetailFragment detail = (ModelDetailFragment) main.getSupportFragmentManager().findFragmentByTag("model");
        detail.integrity.findViewById(R.id.action_primary).performClick();

        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(files, "packages/emb/manifest.json").toPath())));
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals(manifest.getString("sha256"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
