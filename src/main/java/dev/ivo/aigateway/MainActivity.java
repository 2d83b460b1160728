/*
 * Hosts one fragment container whose root screen follows the UiState from GatewayMonitor, while
 * push stacks in-flow screens above it. onState swaps the root and clears the back stack; the last
 * state is kept in latest and replayed on resume because changes are skipped while instance state
 * is saved. root is saved and restored, so a recreated activity keeps its restored fragment.
 * Pairing payloads arrive in the "pair" extra on create and on new intents, and the head prompt is
 * shown as a single PromptDialog. Each resume also drives update install and checks, a one-time
 * pairing file task, a service restart and a monitor refresh.
 */
package dev.ivo.aigateway;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.color.DynamicColors;

import dev.ivo.aigateway.pair.PairingPayload;
import dev.ivo.aigateway.peer.PeerDirectory;
import dev.ivo.aigateway.ui.BaseFragment;
import dev.ivo.aigateway.ui.DeviceCodeFragment;
import dev.ivo.aigateway.ui.GatewayMonitor;
import dev.ivo.aigateway.ui.HomeFragment;
import dev.ivo.aigateway.ui.MarketRepository;
import dev.ivo.aigateway.ui.PromptDialog;
import dev.ivo.aigateway.ui.PairingProgress;
import dev.ivo.aigateway.ui.UiState;
import dev.ivo.aigateway.ui.WaitingFragment;
import dev.ivo.aigateway.ui.WelcomeFragment;

import java.io.File;


public class MainActivity extends AppCompatActivity {

  /**
   * Used both as the saved-state key for the root screen name and as the tag of the root fragment.
   */
  private static final String ROOT = "root";

  /**
   * Runs on the main looper; onDestroy clears all its pending callbacks.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Screen whose fragment is the current root; onState compares against it to avoid replacing the
   * same screen.
   */
  public UiState.Screen root;
  /**
   * Last state received, kept so onResume can replay it after a skipped change.
   */
  public UiState latest;

  public static void handlePairIntent(@Nullable Intent intent) {
    if (intent == null) return;
    String data = intent.getStringExtra("pair");
    if (data == null) return;
    // The extra is removed so the same intent object is not paired twice.
    intent.removeExtra("pair");
    PairingPayload p;
    try {
      p = PairingPayload.parse(data);
    } catch (IllegalArgumentException e) {
      // A payload that fails to parse is reported through CoreHolder.status and a published
      // PairingProgress with that message, and no pairing is confirmed.
      CoreHolder.status = "Pairing refused: " + e.getMessage();
      PairingProgress.publish(new PairingProgress(
          7, false, null, null, null, null, null, 0L, 0, CoreHolder.status));
      return;
    }
    GatewayActions.confirmPairing(p, 2);
  }

  @Override protected void onCreate(@Nullable Bundle state) {
    if (!ResultKt.isTv(this))
      DynamicColors.applyToActivityIfAvailable(this);
    EdgeToEdge.enable(this);
    super.onCreate(state); // Fragments inflate during this restore
    setContentView(R.layout.activity_main);

    // With root restored, onState finds the restored fragment already showing the current screen
    // and leaves it in place.
    if (state != null && state.getString(ROOT) != null)
      root = UiState.Screen.valueOf(state.getString(ROOT));

    // Notifications need the runtime permission on Android 13+.
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);

    GatewayMonitor monitor = GatewayMonitor.get();
    // The source is set before refresh, so the refresh reads peers through this activity's
    // PeerDirectory.
    monitor.source = new PeerDirectory(this);
    monitor.refresh();
    MarketRepository.get().hub = new HubMarketClient();

    // A fresh start with the `start` extra turns serving on.
    if (state == null && getIntent().getBooleanExtra("start", false))
      GatewayActions.setServing(this, true);

    handlePairIntent(getIntent());

    // Every published state goes through onState, which only rebuilds the root when the screen
    // differs.
    GatewayMonitor.get().observe(this, s -> onState(s));

    // Shows the dialog for the current head prompt, or dismisses it when there is none.
    GatewayActions.HEAD.observe(this, p -> {
      FragmentManager fm = getSupportFragmentManager();
      // DialogFragment.show commits a transaction, which would throw after state is saved, so the
      // change is skipped.
      if (fm.isStateSaved()) return;
      Fragment cur = fm.findFragmentByTag("prompt");
      if (p == null) {
        if (cur instanceof PromptDialog d) d.dismissAllowingStateLoss();
        return;
      }
      if (cur instanceof PromptDialog d) {
        // The same prompt id is already showing, so the dialog is kept; a different id replaces
        // it.
        if (d.requireArguments().getLong("id") == p.id) return;
        d.dismissAllowingStateLoss();
      }
      PromptDialog dialog = new PromptDialog();
      Bundle args = new Bundle();
      args.putLong("id", p.id);
      dialog.setArguments(args);
      dialog.show(fm, "prompt");
    });
  }

  @Override protected void onDestroy() {
    // All pending callbacks on mainHandler are dropped so none run against a destroyed activity.
    mainHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /** Handles a pairing payload delivered to the running activity. */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handlePairIntent(intent);
  }

  @Override protected void onResume() {
    super.onResume();
    AppUpdater updater = AppUpdater.get(this);
    // In phase 5 the update installs only if the app may request package installs; otherwise the
    // state moves to phase 3, keeping the same offer.
    if (updater.now().phase == 5) {
      if (updater.app.getPackageManager().canRequestPackageInstalls())
        updater.install(this);
      else
        updater.state.setValue(new AppUpdater.State(
            3, updater.now().offer, 0L, null));
    }

    // Checks for a new release at most once a day.
    AppUpdater checker = AppUpdater.get(this);
    long lastCheck = checker.app.getSharedPreferences("app-update", MODE_PRIVATE)
        .getLong("lastCheckMs", 0L);
    // 86,400,000 ms is 24 hours; a missing timestamp reads as 0, so the first resume always
    // checks.
    if (System.currentTimeMillis() - lastCheck >= 86_400_000L)
      checker.check();

    // A pairing request or reset left in the app folder is handled once per process.
    Context app = getApplicationContext();
    // fileAsked is set before the task is queued, so later resumes in this process skip the files
    // even while the task runs.
    if (!GatewayActions.fileAsked) {
      File pub = app.getExternalFilesDir(null);
      boolean request = pub != null
          && new File(pub, "pairing-request.json").isFile();
      boolean reset = pub != null
          && new File(pub, "pairing-reset").exists();
      if (request || reset) {
        GatewayActions.fileAsked = true;
        // The file work runs on the IO executor instead of the main thread.
        GatewayActions.IO.execute(
            new GatewayActions$PairingFileTask(app, request, pub, reset));
      }
    }

    // Restarts the gateway service when serving is on but it is not running.
    Context svc = getApplicationContext();
    // Uses the "enabled" flag in the "gateway" preferences as the serving switch; the restart is
    // logged, then started as a foreground service.
    if (!GatewayService.running
        && svc.getSharedPreferences("gateway", MODE_PRIVATE)
            .getBoolean("enabled", false)) {
      CoreHolder.log(svc).line("service: not running while serving is on; started from the app");
      svc.startForegroundService(new Intent(svc, GatewayService.class));
    }

    GatewayActions.reofferPublisherKeys(this);

    // Replays the last state, since onState returned early while state was saved.
    var s = latest;
    if (s != null) onState(s);

    GatewayMonitor.get().refresh();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    if (root != null) out.putString(ROOT, root.name());
  }

  public void onState(UiState s) {
    latest = s;
    FragmentManager fm = getSupportFragmentManager();
    if (fm.isStateSaved()) return;
    // Same screen with a fragment already in the container means nothing to change, which keeps a
    // restored root.
    if (s.screen() == root && fm.findFragmentById(R.id.container) != null) return;
    root = s.screen();

    // Pops every pushed screen so the new root starts with an empty back stack.
    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    FragmentTransaction tx = fm.beginTransaction();
    tx.setReorderingAllowed(true)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

    Fragment f = switch (s.screen()) {
      case WELCOME -> new WelcomeFragment();
      case DEVICE_CODE -> new DeviceCodeFragment();
      case WAITING -> new WaitingFragment();
      case HOME -> new HomeFragment();
    };
    // The root is tagged ROOT and kept off the back stack, unlike screens added by push.
    tx.replace(R.id.container, f, ROOT).commit();
  }

  /** Pushes an in-flow screen onto the back stack. */
  public void push(BaseFragment f, String tag) {
    var fm = getSupportFragmentManager();
    // After state is saved the push is dropped, not queued.
    if (fm.isStateSaved()) return;

    fm.beginTransaction()
        .setReorderingAllowed(true)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .replace(R.id.container, f, tag)
        .addToBackStack(tag)
        .commit();
  }
}
