/*
 * Builds a two-column settings screen of titled cards whose rows share one layout with an icon, a
 * title, an optional switch and a summary. onViewCreated creates every row once and wires its
 * click to a GatewayActions call, a dialog or a pushed fragment. render then refills every row
 * from each new UiState.SettingsState and keeps it in last, which the click handlers read to flip
 * a value or to check whether the config may be edited. Protection clicks instead read the live
 * rules from ProtectionMonitor and write back a full rule set. Outcomes reach the user as
 * snackbars, and update checks report through an observed AppUpdater state gated by the checking
 * flag.
 */
package dev.ivo.aigateway.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;

import dev.ivo.aigateway.AppUpdater;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.MainActivity;
import dev.ivo.aigateway.ProtectionMonitor;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.lifecycle.OwnerProtections;
import dev.ivo.aigateway.lifecycle.OwnerProtections$Rules;
import dev.ivo.aigateway.update.AppUpdate;

/**
 * Settings screen: serving, protections, direct access, recipes, pairing, support and about.
 *
 * <p>Rows that change the served config need {@link UiState.SettingsState#canEditConfig}; a row
 * that cannot be changed stays visible but disabled and dimmed.
 */
public final class SettingsFragment extends BaseFragment {

    /**
     * Latest settings state passed to render; null until the first render, so click handlers check
     * it directly or through editable() before reading it.
     */
    private UiState.SettingsState last;

    /**
     * Row views kept so render can update their switches, summaries and visibility; licences is
     * local because render never touches it.
     */
    private View serve, keepAwake, battery, protCharging, protScreen, protIdle, protThermal, protMetered, protDefaults, directRow, port, autoApply,
            pairedWith, offeredKeys, reset, share, version;
    /**
     * Row container of the protections card; render hides its parent card, and the header placed
     * before that card, when there are no protections.
     */
    private LinearLayout protSection;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The shared screen layout holds the toolbar and the content container that onViewCreated
        // splits into columns.
        return inflater.inflate(R.layout.view_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        // Split the content into columns; tv() decides the layout.
        LinearLayout[] cols = Helpers.split(view.findViewById(R.id.content), tv());
        // The first column takes serving, protections, direct access and recipes; the second takes
        // pairing, support and about.
        LinearLayout serving = section(cols[0], R.string.settings_section_serving);
        serve = row(serving, R.drawable.ic_play_circle, R.string.settings_serve, true);
        keepAwake = row(serving, R.drawable.ic_bolt, R.string.settings_keep_awake, true);
        // The battery row has no switch; a click opens a system screen, and render sets its
        // summary from the exemption state.
        battery = row(serving, R.drawable.ic_battery_full, R.string.settings_battery, false);

        LinearLayout prot = section(cols[0], R.string.settings_section_protections);
        protSection = prot;
        protCharging = row(prot, R.drawable.ic_battery_charging_full, R.string.settings_prot_charging, true);
        protScreen = row(prot, R.drawable.ic_smartphone, R.string.settings_prot_screen, true);
        protIdle = row(prot, R.drawable.ic_schedule, R.string.settings_prot_idle, false);
        protThermal = row(prot, R.drawable.ic_sensors, R.string.settings_prot_thermal, false);
        protMetered = row(prot, R.drawable.ic_wifi, R.string.settings_prot_metered, true);
        // The defaults row has no switch; a click writes a fixed rule set chosen by device type
        // and battery.
        protDefaults = row(prot, R.drawable.ic_restart_alt, R.string.settings_prot_defaults, false);

        LinearLayout direct = section(cols[0], R.string.settings_section_direct);
        directRow = row(direct, R.drawable.ic_lan, R.string.settings_direct, true);
        port = row(direct, R.drawable.ic_router, R.string.settings_direct_port, false);
        LinearLayout recipes = section(cols[0], R.string.settings_section_recipes);
        autoApply = row(recipes, R.drawable.ic_tune, R.string.settings_auto_apply, true);

        LinearLayout pairing = section(cols[1], R.string.settings_section_pairing);
        pairedWith = row(pairing, R.drawable.ic_hub, R.string.settings_paired_with, false);
        offeredKeys = row(pairing, R.drawable.ic_key, R.string.settings_offered_keys, false);
        reset = row(pairing, R.drawable.ic_restart_alt, R.string.settings_reset, false);
        LinearLayout support = section(cols[1], R.string.settings_section_support);
        share = row(support, R.drawable.ic_share, R.string.settings_share, false);
        LinearLayout about = section(cols[1], R.string.settings_section_about);
        version = row(about, R.drawable.ic_info, R.string.settings_version, false);
        View licences = row(about, R.drawable.ic_description, R.string.settings_licences, false);

        // Every row field is assigned before super.onViewCreated is called; render dereferences
        // these fields without null checks.
        super.onViewCreated(view, state);
        MaterialToolbar bar = view.findViewById(R.id.toolbar);
        bar.setTitle(R.string.settings_title);
        bar.setNavigationIcon(R.drawable.ic_arrow_back);
        // The back arrow goes through the activity's back dispatcher, so it behaves like the
        // system back action.
        bar.setNavigationOnClickListener(v -> ((MainActivity) requireActivity()).getOnBackPressedDispatcher().onBackPressed());

        summary(serve, getString(R.string.settings_serve_summary));
        summary(keepAwake, getString(R.string.settings_keep_awake_summary));
        summary(directRow, getString(R.string.settings_direct_summary));
        summary(autoApply, getString(R.string.settings_auto_apply_summary));
        summary(reset, getString(R.string.settings_reset_summary));
        summary(share, getString(R.string.settings_share_summary));
        ((TextView) reset.findViewById(R.id.setting_title)).setTextColor(MaterialColors.getColor(reset, R.attr.colorError));
        ((ImageView) reset.findViewById(R.id.setting_icon))
                .setImageTintList(ColorStateList.valueOf(MaterialColors.getColor(reset, R.attr.colorError)));
        // Only fixed summaries are set here; the idle, thermal, battery, port, pairing, keys and
        // version summaries depend on state and are written in render.
        summary(protCharging, getString(R.string.settings_prot_charging_summary));
        summary(protScreen, getString(R.string.settings_prot_screen_summary));
        summary(protMetered, getString(R.string.settings_prot_metered_summary));
        // Each protection click rebuilds the whole Rules object from the current rules, since the
        // constructor takes all five values, with exactly one value changed.
        protCharging.setOnClickListener(v -> {
            var currentRules = rules();
            GatewayActions.setProtections(requireContext(),
                    new OwnerProtections$Rules(!rules().requireCharging, currentRules.requireScreenOff,
                            currentRules.idleMinutes, currentRules.pauseAtThermal, currentRules.allowMetered));
        });
        protScreen.setOnClickListener(v -> {
            var currentRules = rules();
            GatewayActions.setProtections(requireContext(),
                    new OwnerProtections$Rules(currentRules.requireCharging, !rules().requireScreenOff,
                            currentRules.idleMinutes, currentRules.pauseAtThermal, currentRules.allowMetered));
        });
        // Idle only steps while the screen rule is on: to the next larger choice, else back to the first.
        protIdle.setOnClickListener(v -> {
            // Rules are read fresh at click time rather than from last, so a quick second click
            // starts from what was just written.
            var currentRules = rules();
            if (!currentRules.requireScreenOff) {
                // Nothing happens while the screen-off rule is off; render also disables and dims
                // this row in that case.
                return;
            }
            // IDLE_CHOICES[0] is the fallback when no choice exceeds the current minutes. If the
            // choices were 0, 5 and 15 in ascending order, current 5 picks 15 in the loop, and
            // current 15 finds none and wraps to 0.
            OwnerProtections$Rules updated = new OwnerProtections$Rules(currentRules.requireCharging, currentRules.requireScreenOff,
                    OwnerProtections.IDLE_CHOICES[0], currentRules.pauseAtThermal, currentRules.allowMetered);
            for (int choice : OwnerProtections.IDLE_CHOICES) {
                if (choice > currentRules.idleMinutes) {
                    updated = new OwnerProtections$Rules(currentRules.requireCharging, currentRules.requireScreenOff,
                            choice, currentRules.pauseAtThermal, currentRules.allowMetered);
                    break;
                }
            }
            GatewayActions.setProtections(requireContext(), updated);
        });
        protThermal.setOnClickListener(v -> {
            var currentRules = rules();
            // The thermal level cycles 0, 1, 2, 3 and back to 0: a current 1 becomes 2, and a
            // current 3 becomes 0.
            int next = currentRules.pauseAtThermal < 3 ? currentRules.pauseAtThermal + 1 : 0;
            GatewayActions.setProtections(requireContext(),
                    new OwnerProtections$Rules(currentRules.requireCharging, currentRules.requireScreenOff,
                            currentRules.idleMinutes, next, currentRules.allowMetered));
        });
        protMetered.setOnClickListener(v -> {
            var r = rules();
            GatewayActions.setProtections(requireContext(),
                    new OwnerProtections$Rules(r.requireCharging, r.requireScreenOff, r.idleMinutes,
                            r.pauseAtThermal, !rules().allowMetered));
        });
        protDefaults.setOnClickListener(v -> {
            // TV mode and battery presence are read at click time, not taken from the rendered
            // state.
            var ctx = requireContext();
            Context app = ctx.getApplicationContext();
            UiModeManager uiModes = app.getSystemService(UiModeManager.class);
            boolean isTv = uiModes != null
                    && uiModes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            // Registering a null receiver for the battery broadcast only returns the last sticky
            // battery intent and registers nothing.
            Intent batteryStatus = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // With no intent or no EXTRA_PRESENT extra, the device counts as having no battery.
            // TVs and battery-less devices get charging required, no screen or idle rule, thermal
            // level 3 and no metered use; other devices get the screen rule with 5 idle minutes
            // and thermal level 2.
            boolean hasBattery = batteryStatus != null
                    && batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            // Battery-powered devices that are not TVs also get the screen and idle rules.
            GatewayActions.setProtections(ctx, !isTv && hasBattery
                    ? new OwnerProtections$Rules(true, true, 5, 2, false)
                    : new OwnerProtections$Rules(true, false, 0, 3, false));
            snack(getString(R.string.settings_saved));
        });
        serve.setOnClickListener(v -> {
            // Serving may be switched without an editable config; it needs only a rendered state
            // to invert.
            if (last != null) GatewayActions.setServing(requireContext(), !last.servingEnabled);
        });
        keepAwake.setOnClickListener(v -> {
            // Config rows send a named key and the inverted value, and applied reports the outcome
            // as a snackbar.
            if (editable()) setConfig("keepAwake", !last.keepAwake);
        });
        battery.setOnClickListener(v -> {
            // Opens the system list of battery optimisation exemptions, if there is one.
            Intent ask = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // Without a matching activity on the device the click does nothing, rather than
            // letting startActivity throw.
            if (ask.resolveActivity(requireContext().getPackageManager()) != null) {
                startActivity(ask);
            }
        });
        directRow.setOnClickListener(v -> {
            if (editable()) setConfig("direct", !last.directEnabled);
        });
        port.setOnClickListener(v -> {
            if (!editable()) return;
            // The dialog opens under the same key its result uses, seeded with the current port in
            // its "value" argument.
            ConfirmDialog dialog = ConfirmDialog.of("edit-port", R.string.settings_direct_port,
                    0, R.string.action_ok, R.drawable.ic_lan, false);
            dialog.requireArguments().putInt("value", last.directPort);
            dialog.show(getChildFragmentManager(), "edit-port");
        });
        // The listener is bound to the view lifecycle, so it is registered again each time the
        // view is created; the returned "value" int is sent as the directPort config.
        getChildFragmentManager().setFragmentResultListener("edit-port", getViewLifecycleOwner(),
                (key, result) -> setConfig("directPort", result.getInt("value")));
        autoApply.setOnClickListener(v -> {
            // Auto-apply can only be switched on here: a click while it is already on does
            // nothing, and render disables the switch once it is on.
            if (editable() && !last.autoApply) {
                GatewayActions.fetchInstallPublish(requireContext(), this::applied);
            }
        });
        pairedWith.setOnClickListener(v -> {
            // A paired device does nothing here; otherwise dismissPairing is called before the
            // pairing screen is pushed.
            if (last == null || last.paired) return;
            var main = (MainActivity) requireActivity();
            GatewayActions.dismissPairing();
            main.push(new PairFragment(), "pair");
        });
        offeredKeys.setOnClickListener(v -> {
            // Asks the hub for keys when the state allows it; otherwise pairing is started with
            // startOwnerPairing and true.
            if (last != null && last.canAskHubForKeys) {
                GatewayActions.askHubForKeys(requireContext(), result -> {
                    // Outcomes by ordinal; 4 needs no message.
                    switch (result.ordinal()) {
                        case 1 -> snack(getString(R.string.keys_ask_offline));
                        case 2 -> snack(getString(R.string.keys_ask_refused));
                        case 3 -> snack(getString(R.string.keys_ask_none));
                        case 4 -> {}
                        // The default branch covers ordinal 0 and any ordinal above 4.
                        default -> snack(getString(R.string.keys_ask_skipped));
                    }
                });
            } else {
                GatewayActions.startOwnerPairing(requireContext(), true);
            }
        });
        reset.setOnClickListener(v -> ConfirmDialog.resetPairing(this));
        ConfirmDialog.onReset(this);
        // The diagnostics text arrives through a callback and goes out as a plain-text share
        // through a system chooser, with a subject that includes the brand name.
        share.setOnClickListener(v -> GatewayActions.diagnosticsReport(requireContext(), text ->
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, text)
                                .putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.settings_share_subject,
                                                getString(R.string.brand_name))),
                        getString(R.string.settings_share_chooser)))));
        licences.setOnClickListener(v -> ((MainActivity) requireActivity())
                .push(new LicencesFragment(), "licences"));

        version.setOnClickListener(v -> {
            // The flag is set before the check starts so the observer reports its outcome; state
            // changes from checks started elsewhere are ignored.
            checking = true;
            snack(getString(R.string.update_checking));
            AppUpdater.get(requireContext()).check();
        });
        // The observer ends with the view. It skips updates while no check from here is running or
        // while phase is 2, and the first update after that clears the flag and shows one message:
        // an offer, no update, or the error text.
        AppUpdater.get(requireContext()).state.observe(getViewLifecycleOwner(), s -> {
            // Phase 2: the check is still running.
            if (!checking || s.phase == 2) {
                return;
            }
            checking = false;
            AppUpdate.Offer offer = s.offer;
            if (offer != null) {
                snack(getString(R.string.update_found, offer.version));
                return;
            }
            String error = s.message;
            snack(error == null
                    ? getString(R.string.update_none)
                    : getString(R.string.update_check_failed, error));
        });

        // Focus moves to the serve row only on a fresh creation, when there is no saved state.
        if (state == null) {
            serve.requestFocus();
        }
    }

    @Override
    public void render(@NonNull UiState state) {
        // Each render stores its state in last so that later clicks act on the values that are
        // shown.
        var s = state.settings;
        last = s;
        toggle(serve, s.servingEnabled, true);

        // With no protections, the card and its section header are hidden together.
        var protections = s.protections;
        // section adds the rows container to the card, so its parent is the card.
        android.view.View protGroup = (android.view.View) protSection.getParent();
        ResultKt.visible(protGroup, protections != null);
        int groupIndex = ((android.view.ViewGroup) protGroup.getParent()).indexOfChild(protGroup);
        // The header sits just before the card in the same column; the index check keeps a card at
        // position 0 from touching another view.
        if (groupIndex > 0) {
            // The section header added just before the card.
            ResultKt.visible(((android.view.ViewGroup) protGroup.getParent()).getChildAt(groupIndex - 1),
                    protections != null);
        }
        if (protections != null) {
            toggle(protCharging, protections.requireCharging, true);
            // The charging rule only shows on devices with a battery.
            ResultKt.visible(protCharging, protections.hasBattery);
            toggle(protScreen, protections.requireScreenOff, true);
            // An idleMinutes of 0 shows the "none" text; any other value is formatted into the
            // value string.
            summary(protIdle, protections.idleMinutes == 0
                    ? getString(R.string.settings_prot_idle_none)
                    : getString(R.string.settings_prot_idle_value, protections.idleMinutes));
            // The idle row is usable only while the screen-off rule is on, matching the guard in
            // its click handler.
            protIdle.setEnabled(protections.requireScreenOff);
            protIdle.setAlpha(protections.requireScreenOff ? 1f : 0.6f);
            summary(protThermal, protections.pauseAtThermal == null
                    ? getString(R.string.settings_prot_thermal_off)
                    : getString(R.string.settings_prot_thermal_value, protections.pauseAtThermal));
            toggle(protMetered, protections.allowMetered, true);
        }
        // Serve is always enabled, while keep awake and direct access follow canEditConfig.
        toggle(keepAwake, s.keepAwake, s.canEditConfig);
        // Battery rows only show on devices with a battery.
        ResultKt.visible(keepAwake, s.hasBattery);
        ResultKt.visible(battery, s.hasBattery);
        summary(battery, getString(s.exempt
                ? R.string.settings_battery_exempt
                : R.string.settings_battery_restricted));

        toggle(directRow, s.directEnabled, s.canEditConfig);
        // The port always shows its number but is dimmed and disabled while direct access is off.
        summary(port, String.valueOf(s.directPort));
        port.setEnabled(s.directEnabled);
        port.setAlpha(s.directEnabled ? 1f : 0.6f);
        // Once on, auto-apply cannot be switched off here.
        toggle(autoApply, s.autoApply, s.canEditConfig && !s.autoApply);

        // Hub name, then host; the host alone when there is no name.
        summary(pairedWith, s.paired
                ? (s.hubName != null
                    ? s.hubName + (s.hubHost == null ? "" : getString(R.string.separator_dot) + s.hubHost)
                    : s.hubHost)
                : getString(R.string.settings_not_paired));
        // The keys row shows when any keys are pending or ignored, or when the hub can be asked.
        ResultKt.visible(offeredKeys, (s.keysPending + s.keysIgnored) > 0 || s.canAskHubForKeys);
        // The ask prompt takes precedence over the counts.
        summary(offeredKeys, s.canAskHubForKeys
                ? getString(R.string.settings_offered_keys_ask)
                : offeredKeysSummary(requireContext(), s.keysPending, s.keysIgnored));
        // Reset shows whenever there is a pairing or an editable config.
        ResultKt.visible(reset, s.paired || s.canEditConfig);

        // Runtime text is empty when unknown; the two known identifiers map to display strings,
        // and any other value is shown as it is, with a separator in front.
        String runtime = s.runtime == null ? "" : getString(R.string.separator_dot)
                + ("litert2".equals(s.runtime)
                ? getString(R.string.runtime_litert2)
                : ("nnapi".equals(s.runtime) ? getString(R.string.runtime_nnapi)
                    : s.runtime));
        // Reads as the app version, then the runtime text, a separator and the check prompt that
        // hints at the click action.
        summary(version, s.appVersion + runtime + getString(R.string.separator_dot)
                + getString(R.string.settings_version_check));
    }

    /** Set while an update check started from this screen is running. */
    private boolean checking;

    // ------------------------------------------------------------------------------------------------------------
    // Rows
    // ------------------------------------------------------------------------------------------------------------

    /** Adds a section header and a card to the column; returns the card's row container. */
    private LinearLayout section(LinearLayout column, int title) {
        // The header is inflated with the column as parent to get layout params, but is attached
        // by the addView that follows, before the card, which keeps the header-then-card order
        // that render relies on.
        TextView header = (TextView) LayoutInflater.from(requireContext())
                .inflate(R.layout.item_section_header, column, false);
        header.setText(title);
        column.addView(header);
        var card = new MaterialCardView(requireContext());
        // No content padding, so the rows reach the card's edges.
        card.setContentPadding(0, 0, 0, 0);
        LinearLayout rows = new LinearLayout(requireContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        card.addView(rows);
        column.addView(card);
        // Returns the rows container, not the card; the rows' parent chain is what render walks to
        // hide a section.
        return rows;
    }

    private View row(LinearLayout target, int icon, int title, boolean withSwitch) {
        // Rows are added in call order, so the order of row calls is the display order within each
        // card.
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.item_setting, target, false);
        ((ImageView) view.findViewById(R.id.setting_icon)).setImageResource(icon);
        ((TextView) view.findViewById(R.id.setting_title)).setText(title);
        // Rows without a switch still inflate one and only hide it, so toggle must not be called
        // on them.
        ResultKt.visible(view.findViewById(R.id.setting_switch), withSwitch);
        target.addView(view);
        return view;
    }

    /**
     * An empty or null summary hides the summary line, so a row then shows its title alone.
     */
    private static void summary(View row, CharSequence text) {
        TextView view = row.findViewById(R.id.setting_summary);
        view.setText(text);
        // An empty string from offeredKeysSummary, with no pending or ignored keys, hides the line
        // this way.
        ResultKt.visible(view, text != null && text.length() > 0);
    }

    /** A toggle with a named state: "switch, off". */
    private static void toggle(View row, boolean on, boolean enabled) {
        // Only the switch is disabled, not the row, so a click still reaches handlers such as
        // editable(), which can explain why nothing changed.
        MaterialSwitch view = row.findViewById(R.id.setting_switch);
        view.setChecked(on);
        view.setEnabled(enabled);
        // Dimmed when disabled.
        row.setAlpha(enabled ? 1f : 0.6f);
        // Announce the row as a switch with its state.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Switch.class.getName());
                info.setCheckable(true);
                info.setChecked(on);
            }
        });
    }

    /** True when the config can be edited; otherwise says that pairing is needed. */
    private boolean editable() {
        // Before the first render, nothing is shown and the caller gets false.
        if (last == null) return false;
        // An editable config returns true with no message; any other state shows the
        // pairing-needed snackbar and returns false.
        if (last.canEditConfig) return true;
        snack(getString(R.string.settings_needs_pairing));
        return false;
    }

    /**
     * The boolean and int overloads both hand applied as the result callback.
     */
    private void setConfig(String key, boolean value) {
        GatewayActions.setConfig(requireContext(), key, value, this::applied);
    }

    private void setConfig(String key, int value) {
        GatewayActions.setConfig(requireContext(), key, value, this::applied);
    }

    /**
     * A null error means success; otherwise the error text is put into the failure string.
     */
    private void applied(String error) {
        snack(error == null ? getString(R.string.settings_saved)
                : getString(R.string.settings_failed, error));
    }

    /** The protection rules currently in force. */
    private OwnerProtections$Rules rules() {
        // Rules come from ProtectionMonitor through the application context, not from last, so
        // each click builds on the rules in force at that moment.
        return ProtectionMonitor.rules(requireContext().getApplicationContext());
    }

    /**
     * With 2 pending and 1 ignored, this gives the pending plural, a separator, then the ignored
     * plural; with only ignored keys there is no leading separator; with neither it returns an
     * empty string.
     */
    private static String offeredKeysSummary(android.content.Context context, int pending, int ignored) {
        StringBuilder out = new StringBuilder();
        if (pending > 0) {
            out.append(context.getResources()
                    .getQuantityString(R.plurals.keys_offered_pending, pending, pending));
        }
        if (ignored > 0) {
            out.append(out.length() == 0 ? "" : context.getString(R.string.separator_dot));
            out.append(context.getResources()
                    .getQuantityString(R.plurals.keys_offered_ignored, ignored, ignored));
        }
        return out.toString();
    }

    private void snack(String message) {
        // getView() is null once the view is gone, as it can be when an asynchronous callback
        // arrives late; the message is then dropped.
        View root = getView();
        if (root != null) {
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
        }
    }
}
