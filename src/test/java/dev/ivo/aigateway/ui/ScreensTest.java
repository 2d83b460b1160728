/*
 * Checks which fragment MainActivity puts in R.id.container for the app's state: no gateway
 * config, a node whose hub has not yet approved it, or installed app files with a running gateway.
 * Each test gets a fresh DeviceHost, sets the state up, launches the activity with the "start"
 * extra and polls until the expected screen appears. stop ends the activity's lifecycle before
 * shutting down the device and any hub.
 */
package dev.ivo.aigateway.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dev.ivo.aigateway.DeviceHost;
import dev.ivo.aigateway.Fixtures;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.MainActivity;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.hub.StandinHub;

/** The screen MainActivity shows for the state the app is in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    DeviceHost device;
    StandinHub hub;
    ActivityController<MainActivity> ui;
    MainActivity activity;

    @Before
    public void freshProcess() {
        device = new DeviceHost();
    }

    @After
    public void stop() {
        if (ui != null) ui.pause().stop().destroy();
        device.shutdown();
        if (hub != null) hub.stop();
    }

    /** Opens the app with serving turned on, as the start command does. */
    void open() {
        // setup drives the activity through create, start and resume.
        ui = Robolectric.buildActivity(MainActivity.class,
                new Intent(device.app, MainActivity.class).putExtra("start", true)).setup();
        activity = ui.get();
        device.pump();
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void withoutGatewayConfTheWelcomeScreenShows() throws Exception {
        open();
        assertTrue(device.pumpUntil(() -> shown() instanceof WelcomeFragment, 30_000));
        assertTrue(shown().requireView().findViewById(R.id.pair_button).isShown());
    }

    @Test
    public void aNodeTheHubHasNotApprovedWaits() throws Exception {
        hub = new StandinHub(Fixtures.freePort(), "hub-token-0123456789abcdefghijklmnopqrstuv");
        // The hub holds the node as pending instead of approving it.
        hub.pending = true;
        hub.out = new java.io.PrintStream(java.io.OutputStream.nullOutputStream());
        hub.startHub();
        // The trailing JSON fragment, with its leading comma, adds a directPort field to the node
        // config.
        device.install(Fixtures.nodeFiles(Files.createTempDirectory("node").toFile(), hub.hubLinkJson(), ",\"directPort\":" + Fixtures.freePort()));
        GatewayActions.setProtections(device.app, new OwnerProtections$Rules(true, false, 0, 0, true));
        open();
        String connected = activity.getString(R.string.waiting_connected);
        // Waits until the waiting screen shows and its status text reads the connected message,
        // not just until the fragment is present.
        assertTrue(device.pumpUntil(() -> shown() instanceof WaitingFragment
                && connected.equals(((TextView) shown().requireView().findViewById(R.id.waiting_status)).getText().toString()), 30_000));
    }

    @Test
    public void aRunningGatewayShowsHomeWithItsModels() throws Exception {
        device.install(Fixtures.appFiles(Files.createTempDirectory("app").toFile(), Fixtures.freePort()));
        open();
        // Both fixture models, cls and emb, must be listed; they are sorted because row order is
        // not checked.
        assertTrue(device.pumpUntil(() -> shown() instanceof HomeFragment && titles().size() == 2, 60_000));
        assertEquals(List.of("cls", "emb"), titles().stream().sorted().toList());
    }

    /** The titles of the rows on the Home screen's models card. */
    List<String> titles() {
        // Reads each row's model_title under the models card's card_rows.
        ViewGroup rows = ((HomeFragment) shown()).models.findViewById(R.id.card_rows);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.model_title)).getText().toString());
        return titles;
    }
}
