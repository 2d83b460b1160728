/*
 * Drives pairing with a StandinHub through MainActivity under Robolectric. Each test pairs one
 * way: a payload typed on the Pair screen, a device authorization approved or denied at the hub,
 * the pair intent extra, or pairing-request and pairing-reset files in the external files folder.
 * start runs the hub with quiet output and sets the protections before any screen opens. open
 * builds the activity and pumps until the container holds a fragment, and the other helpers click
 * and pump, build payload JSON and find the owner's prompt. assertPaired checks progress phase 5,
 * the vault token, gateway.conf's hub block and a hub link state of 4.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;
import dev.ivo.aigateway.ui.DeviceCodeFragment;
import dev.ivo.aigateway.ui.HomeFragment;
import dev.ivo.aigateway.ui.PairFragment;
import dev.ivo.aigateway.ui.PairingProgress;
import dev.ivo.aigateway.ui.WelcomeFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.hub.StandinHub;

/** Pairing with the hub stand-in from the app's screens, its `pair` extra and its pairing files, and resetting it. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    StandinHub hub;
    DeviceHost device;
    ActivityController<MainActivity> ui;

    @Before
    public void start() throws Exception {
        hub = new StandinHub(Fixtures.freePort(), "hub-token-0123456789abcdefghijklmnopqrstuv");
        hub.deviceIntervalSec = 1;
        hub.out = new java.io.PrintStream(java.io.OutputStream.nullOutputStream());
        hub.startHub();
        device = new DeviceHost();
        // The owner allows serving while charging, whatever the screen does.
        GatewayActions.setProtections(device.app, new OwnerProtections$Rules(true, false, 0, 0, true));
    }

    @After
    public void stop() {
        // The activity exists only if the test called open, so it is torn down only then, in
        // lifecycle order: pause, stop, destroy.
        if (ui != null) ui.pause().stop().destroy();
        device.shutdown();
        hub.stop();
    }

    void open(Intent intent) throws InterruptedException {
        // The intent's class is set to MainActivity here, so callers can pass a bare Intent that
        // carries only extras.
        ui = Robolectric.buildActivity(MainActivity.class, intent.setClass(device.app, MainActivity.class)).setup();
        // The first screen comes with the monitor's first state, from its own thread.
        device.pumpUntil(() -> shown() != null, 30_000);
    }

    Fragment shown() {
        return ui.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    void click(int id) {
        // Clicks go to a view inside the currently shown fragment, then a pump runs the work the
        // click posted before the next assertion.
        shown().requireView().findViewById(id).performClick();
        device.pump();
    }

    /** The stand-in's pairing payload, as its QR code carries it; without a code: device authorization. */
    String payload(String code) throws Exception {
        JSONObject p = new JSONObject().put("v", 1).put("hub", "https://127.0.0.1:" + hub.port())
                .put("hubCertSha256", hub.certSha256);
        // Trace: payload(null) holds only v, hub and hubCertSha256. payload("X") adds code "X".
        // The hub URL and certificate fingerprint always come from the running hub.
        return (code == null ? p : p.put("code", code)).toString();
    }

    /** The owner's prompt's positive button, once the prompt shows. */
    View promptYes() throws InterruptedException {
        assertTrue(device.pumpUntil(() -> ui.get().getSupportFragmentManager().findFragmentByTag("prompt") != null, 30_000));
        // The prompt is looked up by its "prompt" tag. Its positive button is returned without
        // being clicked, so callers can check state before clicking.
        DialogFragment prompt = (DialogFragment) ui.get().getSupportFragmentManager().findFragmentByTag("prompt");
        return ((AlertDialog) prompt.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Paired: the node token in the vault, gateway.conf's hub block, and the link welcomed by the hub. */
    void assertPaired() throws Exception {
        assertTrue(CoreHolder.status, device.pumpUntil(() -> PairingProgress.current.phase == 5, 30_000));
        // The stored token must be one of the node tokens this hub issued, not just any value in
        // the vault.
        assertTrue(hub.nodeTokens.contains(CoreHolder.vault(device.app).get()));
        JSONObject link = new JSONObject(CoreHolder.readConf(device.app)).getJSONObject("hub");
        assertEquals(hub.url(), link.getString("url"));
        assertEquals(hub.certSha256, link.getString("certSha256"));
        assertTrue(device.pumpUntil(() -> CoreHolder.current() != null && CoreHolder.current().hubLink != null
                && CoreHolder.current().hubLink.status().state == 4, 30_000));
    }

    @Test
    public void aCodeOnThePairScreenPairs() throws Exception {
        open(new Intent());
        click(R.id.pair_button);
        assertTrue(shown() instanceof PairFragment);
        // Clicking pair with the field empty stays on the Pair screen and puts the
        // pair_code_required error on the code layout.
        click(R.id.pair_button);
        TextInputLayout field = shown().requireView().findViewById(R.id.code_layout);
        assertEquals(ui.get().getString(R.string.pair_code_required), field.getError());
        ((TextView) shown().requireView().findViewById(R.id.code_input)).setText(payload(hub.newCode()));
        click(R.id.pair_button);
        assertPaired();
        assertTrue(device.pumpUntil(() -> shown() instanceof HomeFragment, 30_000));
    }

    @Test
    public void theFindButtonComesBackAfterASearchAndAfterAFailedAttempt() throws Exception {
        open(new Intent());
        click(R.id.pair_button);
        View find = shown().requireView().findViewById(R.id.find_hub_button);
        click(R.id.find_hub_button);
        assertFalse(find.isEnabled());
        // The search is timed on the main looper; idling it five seconds lets the search end, and
        // the find button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(find.isEnabled());
        // An attempt the hub refuses: the button is off while the hub is contacted, then back.
        ((TextView) shown().requireView().findViewById(R.id.code_input)).setText(payload("NOSUCHCODE"));
        click(R.id.pair_button);
        // NOSUCHCODE is not a code the hub issued. Waiting for phase 7 and pumping once more lets
        // the screen handle the failure before the button is checked.
        assertTrue(device.pumpUntil(() -> PairingProgress.current.phase == 7, 30_000));
        device.pump();
        assertTrue(find.isEnabled());
    }

    /** Starts a device authorization from the Pair screen; the user code the DeviceCode screen shows. */
    String userCodeShown() throws Exception {
        open(new Intent());
        click(R.id.pair_button);
        ((TextView) shown().requireView().findViewById(R.id.code_input)).setText(payload(null));
        click(R.id.pair_button);
        // Waits until the DeviceCode screen shows a user code that matches, once its dashes are
        // removed, the code the hub is waiting on; on failure the message is CoreHolder.status.
        assertTrue(CoreHolder.status, device.pumpUntil(() -> shown() instanceof DeviceCodeFragment && hub.waitingUserCode() != null
                && text(R.id.user_code).replace("-", "").equals(hub.waitingUserCode()), 30_000));
        return text(R.id.user_code);
    }

    String text(int id) {
        return ((TextView) shown().requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void aDeviceCodeApprovedAtTheHubPairs() throws Exception {
        // approve receives the user code as shown, dashes included; true approves it, and false in
        // the next test denies it.
        assertTrue(hub.approve(userCodeShown(), true));
        assertPaired();
    }

    @Test
    public void aDeviceCodeDeniedAtTheHubEndsWithTheDenial() throws Exception {
        assertTrue(hub.approve(userCodeShown(), false));
        // A denial shows the pairing_problem_denied text, puts the hub's reason in the details,
        // and leaves the vault empty.
        assertTrue(device.pumpUntil(() -> text(R.id.failed_text).equals(ui.get().getString(R.string.pairing_problem_denied)), 30_000));
        assertTrue(text(R.id.failed_details), text(R.id.failed_details).contains("the hub denied this device"));
        assertNull(CoreHolder.vault(device.app).get());
    }

    @Test
    public void thePairExtraAsksTheOwnerAndAMalformedOneIsRefused() throws Exception {
        // A malformed extra is refused before any prompt appears: status starts with "Pairing
        // refused" and no prompt fragment exists. A valid extra delivered through newIntent then
        // raises the prompt.
        open(new Intent().putExtra("pair", "not a pairing payload"));
        assertTrue(CoreHolder.status, CoreHolder.status.startsWith("Pairing refused"));
        assertNull(ui.get().getSupportFragmentManager().findFragmentByTag("prompt"));
        ui.newIntent(new Intent(device.app, MainActivity.class).putExtra("pair", payload(hub.newCode())));
        promptYes().performClick();
        assertPaired();
    }

    @Test
    public void aPairingRequestFilePairsAndAResetFileForgetsTheHub() throws Exception {
        File folder = device.app.getExternalFilesDir(null);
        Files.write(new File(folder, "pairing-request.json").toPath(), payload(hub.newCode()).getBytes(StandardCharsets.UTF_8));
        open(new Intent());
        promptYes().performClick();
        assertPaired();
        // Pairing uses up the request file: it no longer exists once pairing succeeds.
        assertFalse(new File(folder, "pairing-request.json").exists());

        assertTrue(new File(folder, "pairing-reset").createNewFile());
        // Pausing and resuming lets the activity notice the new pairing-reset file, which raises
        // the owner's prompt.
        ui.pause().resume();
        View reset = promptYes();
        // gateway.conf is checked before the click, so the test shows that the reset itself
        // deletes it.
        assertTrue(CoreHolder.confFile(device.app).exists());
        reset.performClick();
        assertTrue(device.pumpUntil(() -> shown() instanceof WelcomeFragment, 30_000));
        assertFalse(CoreHolder.confFile(device.app).exists());
        assertNull(CoreHolder.vault(device.app).get());
    }
}
