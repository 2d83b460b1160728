/*
 * Drives the Settings screen of a node linked to a running StandinHub. open starts the hub,
 * installs node files linked to it, sets protection rules, turns serving on and waits until the
 * core has a direct advert and ProtectionGate.NODE is serving. It then opens Home and reaches
 * Settings through the toolbar's action_about item. Each test taps a row found by its title and
 * checks the effect on the config file, the running core, the protection gate, the shown fragments
 * or the started intent. stop shuts down the device and the hub, whichever exist.
 */
package dev.ivo.aigateway.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.DeviceHost;
import dev.ivo.aigateway.Fixtures;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.MainActivity;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;
import dev.ivo.aigateway.lifecycle.ProtectionGate;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.hub.StandinHub;

/** The Settings screen of a node linked to the hub stand-in, reached from Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    StandinHub hub;
    DeviceHost device;
    MainActivity main;
    SettingsFragment settings;

    void open() throws Exception {
        // Port 0 lets the hub choose its own free port.
        hub = new StandinHub(0, "hub-token-0123456789abcdefghijklmnopqrstuv");
        hub.out = new java.io.PrintStream(java.io.OutputStream.nullOutputStream());
        hub.startHub();
        device = new DeviceHost();
        device.install(Fixtures.nodeFiles(Files.createTempDirectory("node").toFile(), hub.hubLinkJson(),
                ",\"directPort\":" + Fixtures.freePort()));
        GatewayActions.setProtections(device.app, new OwnerProtections$Rules(true, false, 0, 0, true));
        GatewayActions.setServing(device.app, true);
        // Waiting for both the direct advert and a serving gate means later checks start from a
        // running node.
        assertTrue(device.pumpUntil(() -> CoreHolder.current() != null && CoreHolder.current().direct.advert != null
                && ProtectionGate.NODE.serving(), 30_000));
        main = Screens.open(device, HomeFragment.class);
        MaterialToolbar bar = main.getSupportFragmentManager().findFragmentByTag("root").requireView().findViewById(R.id.toolbar);
        // The action_about item leads to the fragment tagged "settings".
        bar.getMenu().performIdentifierAction(R.id.action_about, 0);
        device.pump();
        settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
    }

    @After
    public void stop() {
        if (device != null) device.shutdown();
        if (hub != null) hub.stop();
    }

    /** Taps the Settings row titled {@code title}. */
    void tap(int title) {
        // Finds the row by its title text and clicks its nearest clickable ancestor, then pumps so
        // the dialog or screen opens.
        Screens.click(Screens.find(settings.requireView(), R.id.setting_title, main.getString(title)));
        device.pump();
    }

    @Test
    public void theDirectPortRefusesPort80AndAFreePortIsSavedAndListenedOn() throws Exception {
        open();
        tap(R.string.settings_direct_port);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.port_input);
        // Port 80 is refused: the dialog stays open and the input layout shows the invalid-port
        // error.
        input.setText("80");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.settings_direct_port_invalid),
                String.valueOf(((TextInputLayout) dialog.findViewById(R.id.port_layout)).getError()));

        int port = Fixtures.freePort();
        input.setText(String.valueOf(port));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the current core uses the new port and has an advert again.
        assertTrue(device.pumpUntil(() -> CoreHolder.current() != null && CoreHolder.current().config.directPort == port
                && CoreHolder.current().direct.advert != null, 30_000));
        JSONObject conf = new JSONObject(new String(Files.readAllBytes(CoreHolder.confFile(device.app).toPath())));
        assertEquals(port, conf.getInt("directPort"));
        // A request without a ticket gets 401 on the new port, which shows the direct endpoint is
        // listening there.
        try (Response r = Fixtures.client().newCall(new Request.Builder()
                .url("https://127.0.0.1:" + port + "/v1/models/emb/run").post(okhttp3.RequestBody.create(new byte[1])).build()).execute()) {
            assertEquals(401, r.code());
        }
    }

    @Test
    public void aProtectionRuleReachesTheRunningGate() throws Exception {
        open();
        assertTrue(ProtectionGate.NODE.serving());
        // Enabling the screen rule makes the running gate stop serving at once, with "screen on"
        // among its reasons.
        tap(R.string.settings_prot_screen);
        assertFalse(ProtectionGate.NODE.serving());
        assertTrue(ProtectionGate.NODE.decision.reasons.contains("screen on"));
    }

    @Test
    public void resetPairingForgetsTheHubOnceConfirmed() throws Exception {
        open();
        tap(R.string.settings_reset);
        // The confirmation dialog is a child of the Settings fragment, tagged "confirm-reset".
        DialogFragment confirm = (DialogFragment) settings.getChildFragmentManager().findFragmentByTag("confirm-reset");
        ((AlertDialog) confirm.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes the config file and returns the root screen to Welcome.
        assertTrue(device.pumpUntil(() -> !CoreHolder.confFile(device.app).exists()
                && main.getSupportFragmentManager().findFragmentByTag("root") instanceof WelcomeFragment, 30_000));
    }

    @Test
    public void theLicencesListShowsEveryLicence() throws Exception {
        open();
        tap(R.string.settings_licences);
        View licences = main.getSupportFragmentManager().findFragmentByTag("licences").requireView();
        List<String> shown = new ArrayList<>();
        for (TextView title : Screens.texts(licences, R.id.card_title)) shown.add(title.getText().toString());
        List<String> expected = new ArrayList<>(List.of(main.getString(R.string.licences_title)));
        // Each licences entry's title is the text before its first "|", and the page's own title
        // card comes first.
        for (String entry : main.getResources().getStringArray(R.array.licences)) expected.add(entry.split("\\|")[0]);
        assertEquals(expected, shown);
    }

    @Test
    public void theDiagnosticsShareCarriesTheVersionAndTheGatewaysState() throws Exception {
        open();
        tap(R.string.settings_share);
        assertTrue(device.pumpUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10_000));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text must carry the app version, the service
        // state and the core state.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("app: " + CoreHolder.appVersion(device.app)));
        assertTrue(text, text.contains("service running: true"));
        assertTrue(text, text.contains("core: up"));
    }
}
