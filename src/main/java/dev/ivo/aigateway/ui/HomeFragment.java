/*
 * Turns a UiState into the home screen's cards and rewrites their text, chips and buttons in place
 * on each update. render fills the banner and all the cards except the update card, and calls
 * bindModels for the model rows. onViewCreated finds the cards through bindViews, builds their
 * fixed headers, and watches two more sources: the app updater's state, which shows, hides and
 * fills the update card, and the market repository, whose changes run bindModels again on the
 * state kept in last. Model and recipe rows are inflated only when their id lists change; modelIds
 * and recipeIds hold the lists last inflated so later binds reuse the rows.
 */
package dev.ivo.aigateway.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import dev.ivo.aigateway.AppUpdater;
import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.ResultCallback;
import dev.ivo.aigateway.DeferredTask;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.GatewayActions$Maintenance;
import dev.ivo.aigateway.GatewayActions$KeyTask;
import dev.ivo.aigateway.GatewayActions$RefreshTask;
import dev.ivo.aigateway.MainActivity;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.update.AppUpdate;

/**
 * Home screen: a stacked list of cards, from the serving banner to the notes. Re-binds in place as
 * {@link UiState} changes.
 */
public final class HomeFragment extends BaseFragment {

    /** Ids of the model rows last inflated; the rows are reused while the ids match. */
    public final java.util.ArrayList<String> modelIds = new java.util.ArrayList<>();
    /** Ids of the recipe rows last inflated, reused the same way as [modelIds]. */
    public final java.util.ArrayList<String> recipeIds = new java.util.ArrayList<>();

    /**
     * Root views of each card, assigned in bindViews on every view creation. render and the
     * observers look up a card's children from these.
     */
    public View banner, connection, models, recipes, direct, jobs,
            protections, device, peers, notes, update;

    /** The state last rendered, re-used when the market changes. */
    public UiState last;

    /** Binds the models card, reusing the existing rows while the model ids are unchanged.
     * Chip tones are the numbers {@code ResultKt.chip} takes. */
    public void bindModels(UiState state) {
        // The card's row container holds one inflated item_model view per model, in the same order
        // as state.models, so child i below is the view for row i.
        LinearLayout rows = models.findViewById(R.id.card_rows);
        final java.util.List<UiState.ModelRow> rowsData = state.models;
        // The id list is rebuilt on each bind and compared with the list from the last inflation.
        // List equality depends on order, so reordering the same models also forces new rows.
        java.util.ArrayList<String> currentIds = new java.util.ArrayList<>();
        for (UiState.ModelRow row : rowsData) currentIds.add(row.id);
        // Only a changed id list discards and re-inflates the rows. Otherwise the existing views
        // are kept and only their contents are rebound in the loop below.
        if (!currentIds.equals(modelIds)) {
            modelIds.clear();
            modelIds.addAll(currentIds);
            rows.removeAllViews();
            for (UiState.ModelRow row : rowsData) {
                View v = LayoutInflater.from(requireContext()).inflate(R.layout.item_model, rows, false);
                // The id is copied per row so each click listener opens the detail screen for the
                // model its row was inflated for. Because rows are rebuilt whenever the ids
                // change, a row's position and its captured id stay matched.
                String id = row.id;
                v.setOnClickListener(it -> {
                    MainActivity activity = (MainActivity) requireActivity();
                    ModelDetailFragment detail = new ModelDetailFragment();
                    Bundle args = new Bundle();
                    args.putString("modelId", id);
                    detail.setArguments(args);
                    activity.push(detail, "model");
                });
                ResultKt.focusable(v);
                rows.addView(v);
            }
        }
        // The container is shown even with no models; the empty case is handled through the card
        // body at the end.
        rows.setVisibility(View.VISIBLE);
        for (int i = 0; i < rowsData.size(); i++) {
            View v = rows.getChildAt(i);
            UiState.ModelRow m = rowsData.get(i);
            ((TextView) v.findViewById(R.id.model_title)).setText(m.title);
            // Subtitle reads version, dot, p50 latency or the no-latency text, dot, job count. For
            // example, with a p50 present it has three parts separated by two dots.
            StringBuilder subtitle = new StringBuilder(getString(R.string.model_version,
                    m.version));
            subtitle.append(getString(R.string.separator_dot));
            subtitle.append(m.p50 != null ? getString(R.string.model_p50, m.p50)
                    : getString(R.string.model_no_latency));
            subtitle.append(getString(R.string.separator_dot));
            subtitle.append(getString(R.string.model_jobs, ResultKt
                    .count(m.jobs)));
            ((TextView) v.findViewById(R.id.model_subtitle)).setText(subtitle);
            ChipGroup chips = v.findViewById(R.id.model_chips);
            // Each row needs four chips: state, accelerator, listing and earned today, at indices
            // 0 to 3. Chips missing from the layout are created here once and then reused on later
            // binds.
            while (chips.getChildCount() < 4) {
                Chip added = new Chip(chips.getContext(), null, 0);
                added.setEnsureMinTouchTargetSize(false);
                chips.addView(added);
            }
            // Accelerator codes 1 to 3 pick a label. Any other code leaves it null, and that null
            // later hides chip 1 and is left out of the content description.
            String accel = switch (m.accelerator) {
                case 1 -> getString(R.string.accel_gpu);
                case 2 -> getString(R.string.accel_npu);
                case 3 -> getString(R.string.accel_cpu);
                default -> null;
            };
            // The state chip's tone follows the model state: states 1, 2 and 4 keep their own
            // number as tone, and every other state uses tone 5. Only state 4 adds the error icon.
            ResultKt.chip((Chip) chips.getChildAt(0),
                    Helpers.modelState(requireContext(), m.state),
                    switch (m.state) {
                        case 1 -> 1;
                        case 2 -> 2;
                        case 4 -> 4;
                        default -> 5;
                    }, m.state == 4
                            ? R.drawable.ic_error : 0);
            Chip accelChip = (Chip) chips.getChildAt(1);
            if (accel != null) ResultKt
                    .chip(accelChip, accel, 6, R.drawable.ic_memory);
            else accelChip.setVisibility(View.GONE);
            // Market listing and today's earnings, from the MarketRepository state.
            Chip listingChip = (Chip) chips.getChildAt(2);
            Chip earnedChip = (Chip) chips.getChildAt(3);
            // The listing card is looked up from the market repository's current value for this
            // model id at the current time, so a market change re-run through bindModels can
            // change these two chips.
            Market$Card mc = Helpers
                    .card(MarketRepository.get().getValue(), m.id, System.currentTimeMillis());
            // A chip kind of 1 hides the listing chip, and the earned chip is hidden first in
            // every case. Other kinds fill the listing chip, and the earned chip appears only when
            // today's net is positive.
            int mt = Helpers.chip(mc);
            String listingSummary = null;
            earnedChip.setVisibility(View.GONE);
            if (mt == 1) listingChip.setVisibility(View.GONE);
            else {
                // Kind 4 shows the paused text, kind 3 the private text, and any other kind the
                // listing price. Tone: kind 2 gets 1, kind 4 gets 3, others 5. Icon: payments for
                // 2, pause for 4, lock otherwise.
                String lt = mt == 4 ? getString(R.string.market_chip_paused)
                        : mt == 3 ? getString(R.string.market_chip_private)
                                : getString(R.string.market_amount,
                                        Helpers.amount(mc.listing.price));
                // listingSummary takes the chip text here so that the content description below
                // repeats what the chips show.
                ResultKt.chip(listingChip, listingSummary = lt,
                        mt == 2 ? 1 : mt == 4 ? 3 : 5,
                        mt == 2 ? R.drawable.ic_payments
                                : mt == 4 ? R.drawable.ic_pause_circle : R.drawable.ic_lock);
                // The earned chip's text is appended to the summary after a comma, for example
                // price, then earned today.
                if (mc.today.net > 0) {
                    String et = getString(R.string.market_chip_earned_today,
                            Helpers.amount(mc.today.net));
                    ResultKt.chip(earnedChip, et, 1, 0);
                    listingSummary = listingSummary + ", " + et;
                }
            }
            // The spoken label joins the open-model text, state, optional accelerator, optional
            // listing summary and the subtitle. Missing parts add nothing, so there are no stray
            // commas.
            v.setContentDescription(getString(R.string.model_open, m.title) + ". "
                    + Helpers.modelState(requireContext(), m.state)
                    + (accel == null ? "" : ", " + accel)
                    + (listingSummary == null ? "" : ", " + listingSummary)
                    + ". " + subtitle);
        }
        // With no models, banners 7 to 9 say the models aren't running; any other banner gets the
        // empty-state text.
        if (rowsData.isEmpty()) {
            int b = state.banner;
            // For example, banner 8 gives blocked false and the not-running text, while banner 1
            // gives blocked true and the empty title and body on two lines.
            boolean blocked = b != 7 && b != 8 && b != 9;
            ResultKt.cardBody(models, blocked
                    ? getString(R.string.models_empty_title) + "\n" + getString(R.string.models_empty_body)
                    : getString(R.string.models_not_running));
        } else ResultKt.cardBody(models, null);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
            @Nullable android.view.ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; card lookup and wiring wait for onViewCreated.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /** Locates every card and resets all bind-state: {@link #render} adopts existing rows only
     * while they match the state it last bound. */
    private void bindViews(View root) {
        // These lookups run on each new view, so the fields never point at views from a destroyed
        // layout.
        banner = root.findViewById(R.id.banner);
        update = root.findViewById(R.id.card_update);
        connection = root.findViewById(R.id.card_connection);
        models = root.findViewById(R.id.card_models);
        recipes = root.findViewById(R.id.card_recipes);
        direct = root.findViewById(R.id.card_direct);
        jobs = root.findViewById(R.id.card_jobs);
        protections = root.findViewById(R.id.card_protections);
        device = root.findViewById(R.id.card_device);
        peers = root.findViewById(R.id.card_peers);
        notes = root.findViewById(R.id.card_notes);
        // Clearing the id lists means the first bind on the new view sees a mismatch, inflates
        // fresh rows and never indexes into an empty container.
        modelIds.clear();
        recipeIds.clear();
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        // bindViews runs before the superclass call and before the observers below, so the card
        // fields and cleared id lists are ready when anything here touches them.
        bindViews(root);
        super.onViewCreated(root, savedInstanceState);
        ((MaterialToolbar) root.findViewById(R.id.toolbar))
                .setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.action_about) {
                        ((MainActivity) requireActivity())
                                .push(new SettingsFragment(), "settings");
                    }
                    // Every menu item counts as handled, including items other than about.
                    return true;
                });

        // Static cards' chrome is built once, here.
        ResultKt
                .card(connection, R.drawable.ic_hub, getString(R.string.card_connection));
        ResultKt
                .card(models, R.drawable.ic_neurology, getString(R.string.section_models));
        // The models card drops its background, stroke and side padding so the rows themselves
        // are the content.
        MaterialCardView bare = (MaterialCardView) models;
        // Background color 0 is fully transparent, so the rows sit directly on the screen
        // background. The top padding is kept and the other three sides are set to zero.
        bare.setCardBackgroundColor(0);
        bare.setStrokeWidth(0);
        bare.setContentPadding(0, bare.getContentPaddingTop(), 0, 0);
        ResultKt.card(recipes, R.drawable.ic_tune, getString(R.string.card_recipes));
        ResultKt.card(direct, R.drawable.ic_lan, getString(R.string.card_direct));
        ResultKt.card(jobs, R.drawable.ic_schedule, getString(R.string.card_jobs));
        ResultKt.card(protections, R.drawable.ic_shield, getString(R.string.card_protections));
        // Tapping the protections card opens the settings.
        protections.setOnClickListener(v -> ((MainActivity) requireActivity())
                .push(new SettingsFragment(), "settings"));
        ResultKt.card(device, R.drawable.ic_smartphone, getString(R.string.card_device));
        ResultKt.card(peers, R.drawable.ic_router, getString(R.string.card_peers));
        ResultKt.card(notes, R.drawable.ic_info, getString(R.string.card_notes));
        // The update card stays hidden until an update is offered.
        ResultKt.card(update, R.drawable.ic_sync, "");
        // Hidden at creation; only the updater observer below can make the card visible.
        ResultKt.visible(update, false);
        AppUpdater.get(requireContext())
                .state.observe(getViewLifecycleOwner(), st -> {
                    if (update == null || st == null) return; // the view may be gone
                    AppUpdate.Offer o = st.offer;
                    // Shown only with an offer, and never in phases 1 and 2.
                    boolean show = o != null && st.phase != 1
                            && st.phase != 2;
                    // An offer in phase 3 shows the card, for example, while the same offer in
                    // phase 1 hides it. With no offer the card is hidden whatever the phase.
                    ResultKt.visible(update, show);
                    if (!show) return;
                    ((TextView) update.findViewById(R.id.card_title))
                            .setText(getString(R.string.update_title, o.version));
                    ResultKt.cardBody(update, o.notes);
                    RowTable rows = new RowTable(update);
                    // Size in bytes is shown in binary megabytes with one decimal and a fixed
                    // locale, so the decimal point does not change with the language: 52428800
                    // bytes gives "50.0 MB".
                    rows.add(String.format(java.util.Locale.ROOT, "%.1f MB",
                            o.size / 1048576.0), getString(R.string.update_size));
                    rows.add(o.keyId, getString(R.string.update_signed));
                    rows.add("0.2.10-litert2 (2010) \u2192 " + o.versionCode, getString(R.string.update_from));
                    // The status line depends on the phase: phase 4 shows progress in whole
                    // megabytes. done >> 20 floors bytes to MiB, so 3145728 bytes shows 3. The
                    // total is at least 1, so a file under one MiB never reads as a total of 0.
                    rows.line(switch (st.phase) {
                        case 4 -> getString(R.string.update_downloading,
                                (int) (st.done >> 20),
                                (int) Math.max(1, o.size >> 20));
                        case 5 ->
                            getString(R.string.update_permission);
                        case 6 -> getString(R.string.update_verifying);
                        case 7 -> getString(R.string.update_failed, st.message);
                        default -> getString(R.string.update_note);
                    });
                    rows.done();
                    // Phases 4 and 6 remove the button. Other phases show it with a label that
                    // changes by phase, and every label calls the same install entry point.
                    if (st.phase == 4 || st.phase == 6) {
                        ResultKt.hideAction(update, R.id.action_primary); // no button while downloading or verifying
                    } else ResultKt
                            .action(update, R.id.action_primary, R.layout.button_tonal,
                                    getString(st.phase == 5
                                            ? R.string.update_permission_button
                                            : st.phase == 7
                                                    ? R.string.update_retry
                                                    : R.string.update_install),
                                    R.drawable.ic_sync, v -> AppUpdater.get(requireContext())
                                            .install((androidx.appcompat.app.AppCompatActivity) requireActivity()));
                });

        ConfirmDialog.onReset(this);

        // Market changes re-bind the model rows' listing chips.
        MarketRepository.get().observe(getViewLifecycleOwner(), st -> {
            refreshDone();
            // Without a stored state there is nothing to bind, and without a view the card fields
            // may be stale, so the re-bind is skipped in either case.
            if (last != null && getView() != null) bindModels(last);
        });
    }

    @Override
    public void render(UiState s) {
        // Kept so that a market change can re-run bindModels without waiting for the next UiState.
        last = s;
        // Banner.
        int[] tone = ResultKt.toneColors(banner, s.tone);
        ((MaterialCardView) banner).setCardBackgroundColor(tone[0]);
        TextView title = banner.findViewById(R.id.banner_title);
        TextView detail = banner.findViewById(R.id.banner_detail);
        title.setText(Helpers.bannerTitle(requireContext(), s.banner));
        title.setTextColor(tone[1]);
        String det = Helpers.bannerDetail(requireContext(), s);
        detail.setText(det);
        detail.setTextColor(tone[1]);
        // Hides the detail line when bannerDetail returns null or an empty string, so no blank
        // line takes up space.
        ResultKt.visible(detail, det != null && !det.isEmpty());
        ImageView icon = banner.findViewById(R.id.banner_icon);
        // Several banner codes share an icon, for example 1, 10 and 11 all show the check mark.
        // Codes not listed show the error icon.
        icon.setImageResource(switch (s.banner) {
            case 1, 10, 11 -> R.drawable.ic_check_circle;
            case 2 -> R.drawable.ic_hourglass_empty;
            case 3, 4, 8 -> R.drawable.ic_sync;
            case 5 -> R.drawable.ic_cloud_off;
            case 6 -> R.drawable.ic_link_off;
            case 7 -> R.drawable.ic_pause_circle;
            default -> R.drawable.ic_error;
        });
        icon.setImageTintList(android.content.res.ColorStateList.valueOf(tone[1]));
        // The spinner shows for tone 2 and for banner 4, which keeps its icon beside it.
        View spin = banner.findViewById(R.id.banner_progress);
        // For example, tone 2 with banner 3 shows only the spinner, banner 4 shows the spinner and
        // its sync icon together, and any other case shows only the icon.
        boolean busy = s.tone == 2 || s.banner == 4;
        ResultKt.visible(spin, busy);
        ResultKt.visible(icon, !busy || s.banner == 4);
        MaterialButton bannerAction = banner.findViewById(R.id.banner_action);
        // Text, icon and listener are set again on each render, because the same button serves two
        // different actions. Any other banner hides it.
        if (s.banner == 7) {
            bannerAction.setText(R.string.home_resume);
            bannerAction.setIconResource(R.drawable.ic_play_circle);
            bannerAction.setOnClickListener(v -> GatewayActions.setServing(requireContext(), true));
            bannerAction.setVisibility(View.VISIBLE);
        } else if (s.banner == 6) {
            bannerAction.setText(R.string.home_reset_pairing);
            bannerAction.setIconResource(R.drawable.ic_restart_alt);
            bannerAction.setOnClickListener(v -> ConfirmDialog.resetPairing(this));
            bannerAction.setVisibility(View.VISIBLE);
        } else bannerAction.setVisibility(View.GONE);
        // A null detail adds an empty string, so the description is the title followed by a
        // period.
        banner.setContentDescription(title.getText() + ". " + (det == null ? "" : det));

        // Connection: the hub link and this node's own work; absent before the first pairing.
        boolean paired = s.connection != null;
        // The connection card is hidden while s.connection is null, and none of its rows are
        // rebuilt.
        ResultKt.visible(connection, paired);
        if (paired) {
            UiState.Connection c = s.connection;
            Chip chip = ResultKt.cardChip(connection);
            // State 4 includes the backoff time in its label. States outside 1 to 5 fall back to
            // the stopped text.
            String label = switch (c.state) {
                case 1 -> requireContext()
                        .getString(R.string.link_connected);
                case 2 -> requireContext().getString(R.string.link_pending);
                case 3 -> requireContext()
                        .getString(R.string.link_connecting);
                case 4 -> requireContext().getString(R.string.link_reconnecting,
                        ResultKt.duration(c.backoffSeconds));
                case 5 -> requireContext().getString(R.string.link_offline);
                default -> requireContext().getString(R.string.link_stopped);
            };
            // Tone mapping: state 1 gets tone 1, state 3 tone 2, states 2, 4 and 5 tone 3, and
            // anything else tone 5.
            ResultKt.chip(chip, label, switch (c.state) {
                case 1 -> 1;
                case 3 -> 2;
                case 2, 4, 5 -> 3;
                default -> 5;
            }, 0);
            String problem = Helpers.linkProblem(requireContext(), c.problem);
            // The in-flight part is added only when work is running. For example, 12 served, 1
            // failed and 0 in flight gives just the served and failed summary.
            String jobs = getString(R.string.jobs_summary,
                    ResultKt.count(c.served),
                    ResultKt.count(c.failed))
                    + (c.inFlight > 0 ? getString(R.string.separator_dot)
                            + getString(R.string.jobs_in_flight, c.inFlight) : "");
            RowTable rows = new RowTable(connection);
            rows.add(c.hubName, getString(R.string.row_hub));
            rows.add(c.hubHost, getString(R.string.row_address));
            rows.add(c.nodeName, getString(R.string.row_node_name));
            // The connected-for row gets a value only while connected with a positive minute
            // count. Minutes become seconds in long arithmetic, so 90 minutes passes 5400.
            rows.add(c.state == 1 && c.connectedMinutes > 0
                    ? ResultKt.duration(c.connectedMinutes * 60L)
                    : null, getString(R.string.row_connected_for));
            rows.add(jobs, getString(R.string.row_jobs));
            rows.add(problem, getString(R.string.row_problem));
            rows.done();
        }

        bindModels(s);

        // Recipes: rows are adopted the same way the model rows are, keyed on the id order.
        java.util.List<UiState.RecipeRow> packRows = s.recipes;
        // Row reuse, binding and actions all happen only while the state says the recipes card is
        // visible. Otherwise its rows are left untouched.
        ResultKt.visible(recipes, s.recipesVisible);
        if (s.recipesVisible) {
            LinearLayout rows = recipes.findViewById(R.id.card_rows);
            java.util.ArrayList<String> packIds = new java.util.ArrayList<>();
            for (UiState.RecipeRow row : packRows) packIds.add(row.id);
            // Same rule as the model rows: any change in ids or their order throws the rows away
            // and inflates one view per recipe.
            if (!packIds.equals(recipeIds)) {
                recipeIds.clear();
                recipeIds.addAll(packIds);
                rows.removeAllViews();
                for (UiState.RecipeRow row : packRows)
                    rows.addView(LayoutInflater.from(requireContext())
                            .inflate(R.layout.item_recipe, rows, false));
            }
            // An empty list hides the row container, so the body text below stands alone.
            rows.setVisibility(packRows.isEmpty() ? View.GONE : View.VISIBLE);
            for (int i = 0; i < packRows.size(); i++) {
                View v = rows.getChildAt(i);
                UiState.RecipeRow p = packRows.get(i);
                ((TextView) v.findViewById(R.id.recipe_title)).setText(p.title);
                TextView subtitle = v.findViewById(R.id.recipe_subtitle);
                // A null or empty author gives the version-only subtitle; otherwise the by-author
                // form gets both version and author.
                subtitle.setText(p.author == null || p.author.isEmpty()
                        ? getString(R.string.recipe_version, p.version)
                        : getString(R.string.recipe_by, p.version, p.author));
                Chip chip = v.findViewById(R.id.recipe_chip);
                // Chip codes 6 and anything unlisted read as not applied. Tones: 1 gets 1, 2 and 8
                // get 3, 3 gets 4, 4 and 5 get 2, and the rest get 5.
                ResultKt.chip(chip, switch (p.chip) {
                    case 1 -> getString(R.string.recipe_chip_applied);
                    case 2 -> getString(R.string.recipe_chip_update);
                    case 3 -> getString(R.string.recipe_chip_failed);
                    case 4 -> getString(R.string.recipe_chip_applying);
                    case 5 -> getString(R.string.recipe_chip_queued);
                    case 7 -> getString(R.string.recipe_chip_skipped);
                    case 8 -> getString(R.string.recipe_chip_interrupted);
                    default -> getString(R.string.recipe_chip_not_applied);
                }, switch (p.chip) {
                    case 1 -> 1;
                    case 2 -> 3;
                    case 3 -> 4;
                    case 4, 5 -> 2;
                    case 8 -> 3;
                    default -> 5;
                }, p.chip == 1
                        ? R.drawable.ic_check_circle : 0);
                // Description, prerequisites and known issues in one block, one line each.
                StringBuilder lines = new StringBuilder();
                // A newline goes in only before an entry that is not first. For example, a null
                // detail with one prerequisite and one known issue gives two lines and no leading
                // blank line.
                if (p.detail != null) lines.append(p.detail);
                for (String prereq : p.prerequisites)
                    lines.append(lines.length() == 0 ? "" : "\n")
                            .append(getString(R.string.recipe_prerequisite, prereq));
                for (String issue : p.knownIssues)
                    lines.append(lines.length() == 0 ? "" : "\n")
                            .append(getString(R.string.recipe_known_issue, issue));
                TextView body = v.findViewById(R.id.recipe_detail);
                body.setText(lines);
                // The detail view is hidden when the block came out empty.
                ResultKt.visible(body, lines.length() > 0);
                MaterialButton apply = v.findViewById(R.id.recipe_apply);
                ResultKt.visible(apply, p.canApply);
                apply.setContentDescription(getString(R.string.recipe_apply_description, p.title));
                // Listeners are set again on each bind, because reused rows keep their views while
                // their contents may change. The id is copied so the click applies the recipe
                // currently shown in this row.
                String rid = p.id;
                // Runs on the GatewayActions I/O executor.
                apply.setOnClickListener(b -> GatewayActions.IO.execute(
                        new GatewayActions$KeyTask(requireContext().getApplicationContext(),
                                rid, (byte) 1)));
            }
            // Card body order: the waiting-keys count and a newline, then the empty or explainer
            // text, then the count of other profiles' recipes on its own line.
            StringBuilder body = new StringBuilder();
            int keysPending = s.settings.keysPending;
            if (keysPending > 0) {
                // The count is passed both as the plural selector and as the format argument, so 1
                // and 3 pick their matching plural forms.
                body.append(getResources().getQuantityString(
                        R.plurals.keys_waiting, keysPending, keysPending));
                body.append('\n');
            }
            body.append(getString(packRows.isEmpty() ? R.string.recipes_empty : R.string.recipes_explainer));
            // Recipes of other profiles are only counted here.
            if (s.otherRecipes > 0) {
                body.append('\n');
                body.append(getString(R.string.recipes_other, s.otherRecipes));
            }
            ResultKt.cardBody(recipes, body);
            // Offers turning on automatic apply when the state asks for it.
            if (s.showEnableAutoApply)
                ResultKt.action(recipes, R.id.action_primary, R.layout.button_tonal,
                        getString(R.string.recipes_enable_auto), R.drawable.ic_bolt, v -> GatewayActions.IO
                                .execute(new DeferredTask(
                                        requireContext().getApplicationContext(),
                                        new ResultCallback(this, (byte) 2), (byte) 13)));
            else ResultKt.hideAction(recipes, R.id.action_primary);
            // The check button is set on every visible bind, whatever the state flags.
            ResultKt.action(recipes, R.id.action_secondary, R.layout.button_text,
                    getString(R.string.recipes_check), R.drawable.ic_refresh, v -> GatewayActions.IO
                            .execute(new GatewayActions$Maintenance(
                                    requireContext().getApplicationContext(), (byte) 4)));
            // The review button appears on this card only when keys are waiting. The notes card
            // shows the same button instead while this card is hidden.
            if (keysPending > 0)
                ResultKt.action(recipes, R.id.action_tertiary, R.layout.button_tonal,
                        getString(R.string.keys_review), R.drawable.ic_key,
                        v -> GatewayActions.IO.execute(new GatewayActions$RefreshTask(
                                requireContext().getApplicationContext(), false, (byte) 0)));
            else ResultKt.hideAction(recipes, R.id.action_tertiary);
        }

        // Protections, when the state carries them.
        UiState.ProtectionsCard card = s.protections;
        ResultKt.visible(protections, card != null);
        if (card != null) {
            // Chip tone 1 while serving and 3 while paused. The explainer body appears only when
            // paused.
            ResultKt.chip(ResultKt.cardChip(protections),
                    getString(card.serving ? R.string.protections_serving : R.string.protections_paused),
                    card.serving ? 1 : 3, 0);
            ResultKt.cardBody(protections, card.serving
                    ? null
                    : getString(R.string.protections_explainer));
            RowTable rows = new RowTable(protections);
            // Reasons are joined with semicolons and shown only when paused with at least one
            // reason. The resume row likewise needs a positive minute count, converted to seconds.
            rows.add(!card.serving && !card.reasons.isEmpty()
                    ? String.join("; ", card.reasons) : null,
                    getString(R.string.row_paused_because));
            rows.add(!card.serving && card.resumeMinutes > 0
                    ? ResultKt.duration(card.resumeMinutes * 60L)
                    : null, getString(R.string.row_resumes_in));
            // The rules in force.
            Context ctx = requireContext();
            java.util.ArrayList<String> active = new java.util.ArrayList<>();
            // The charging rule is listed only when the device has a battery, so a device without
            // one never shows it even if the setting is on.
            if (card.requireCharging && card.hasBattery)
                active.add(ctx.getString(R.string.protections_rule_charging));
            if (card.requireScreenOff)
                active.add(card.idleMinutes > 0
                        ? ctx.getString(R.string.protections_rule_screen_off_for, card.idleMinutes)
                        : ctx.getString(R.string.protections_rule_screen_off));
            if (card.pauseAtThermal != null)
                active.add(ctx.getString(R.string.protections_rule_thermal, card.pauseAtThermal));
            if (!card.allowMetered)
                active.add(ctx.getString(R.string.protections_rule_no_metered));
            // Active rules are joined with the dot separator. With none active, a single none text
            // is shown instead of an empty value.
            rows.add(active.isEmpty() ? ctx.getString(R.string.protections_rule_none)
                    : String.join(ctx.getString(R.string.separator_dot), active),
                    getString(R.string.row_rules));
            rows.done();
        }

        // Direct sharing.
        UiState.DirectCard dc = s.direct;
        ResultKt.visible(direct, dc != null);
        if (dc != null) {
            // Tone 1 requires both enabled and serving; enabled but not serving gets tone 5, the
            // same as off.
            ResultKt.chip(ResultKt.cardChip(direct),
                    getString(dc.enabled ? R.string.value_on : R.string.value_off),
                    dc.enabled && dc.serving ? 1 : 5, 0);
            // Status priority: disabled, then serving, then a reported error, then idle. So an
            // error is shown only when enabled and not serving.
            String body = !dc.enabled
                    ? getString(R.string.direct_disabled)
                    : dc.serving ? getString(R.string.direct_serving)
                            : dc.error != null ? dc.error
                                    : getString(R.string.direct_idle);
            ResultKt.cardBody(direct, dc.enabled ? null
                    : getString(R.string.direct_explainer));
            RowTable rows = new RowTable(direct);
            rows.add(body, getString(R.string.row_status));
            // The endpoint is shown only while serving, and the port only while enabled but not
            // serving. The two rows never appear together.
            rows.add(dc.serving ? dc.endpoint : null, getString(R.string.row_endpoint));
            rows.add(dc.enabled && !dc.serving ? String.valueOf(dc.port) : null,
                    getString(R.string.row_port));
            // Ticket keys: disabled shows nothing, zero shows the no-keys text, and any other
            // count shows the number.
            rows.add(dc.enabled
                    ? dc.ticketKeys == 0 ? getString(R.string.direct_no_keys)
                            : String.valueOf(dc.ticketKeys)
                    : null, getString(R.string.row_ticket_keys));
            // A negative relayed count means only the direct side is known. Otherwise the direct
            // share of all jobs is shown, never rounded to a false 0% or 100%.
            String dj = null;
            if (dc.enabled && dc.counted) {
                if (dc.relayed < 0) {
                    dj = getString(R.string.direct_jobs_only, ResultKt
                            .count(dc.served));
                } else {
                    // Example: 3 served and 297 relayed gives 300 in all and 1.0%, which rounds to
                    // "1%". 1 of 200 gives 0.5%, shown as "<1%". 995 of 1000 gives ">99%". With
                    // both at 0 there is no share and the none text is used.
                    long allRelay = dc.relayed + dc.served;
                    String share = null;
                    if (allRelay > 0) {
                        // Clamping keeps part between 0 and the total, so a negative served count
                        // reads as 0%. The exact 0% and 100% strings are only reached by true zero
                        // or all.
                        long part = Math.max(0L, Math.min(dc.served, allRelay));
                        if (part == 0L) share = "0%";
                        else if (part == allRelay) share = "100%";
                        else {
                            double pct = part * 100.0 / allRelay;
                            share = pct < 1.0 ? "<1%" : pct > 99.0 ? ">99%" : Math.round(pct) + "%";
                        }
                    }
                    dj = share == null ? getString(R.string.direct_jobs_none)
                            : getString(R.string.direct_jobs_split,
                                    ResultKt.count(dc.served),
                                    share,
                                    ResultKt.count(dc.relayed));
                }
            }
            rows.add(dj, getString(R.string.row_direct_jobs));
            rows.done();
        }

        // Recent jobs.
        java.util.List<UiState.JobRow> rows = s.jobs;
        ResultKt.visible(jobs, !rows.isEmpty());
        if (!rows.isEmpty()) {
            int cloud = 0;
            // Counts the rows with path 2. Its zero or non-zero value sets both the chip text and
            // its tone, 1 or 3.
            for (UiState.JobRow j : rows) if (j.path == 2) cloud++;
            ResultKt.chip(ResultKt.cardChip(jobs),
                    cloud == 0 ? getString(R.string.jobs_all_local)
                            : getString(R.string.jobs_some_cloud, cloud),
                    cloud == 0 ? 1 : 3, 0);
            ResultKt.cardBody(jobs, getString(R.string.jobs_explainer));
            // The time format follows the device's 12 or 24 hour setting.
            java.text.DateFormat time = android.text.format.DateFormat
                    .getTimeFormat(requireContext());
            RowTable rq = new RowTable(jobs);
            String dot = getString(R.string.separator_dot);
            for (UiState.JobRow j : rows) {
                String where = switch (j.path) {
                    case 1 -> getString(R.string.job_local);
                    case 2 -> getString(R.string.job_cloud);
                    default -> getString(R.string.job_unknown);
                };
                // Value reads place, optional detail, then latency or the failure status, all
                // joined by dots. The label is the model, or "?" when null, followed by the local
                // time of atMs.
                rq.add(where + (j.detail == null ? "" : dot + j.detail) + dot + (j.ok
                        ? ResultKt.latency(j.ms)
                        : getString(R.string.job_failed, j.status)),
                        (j.model != null ? j.model : "?") + dot + time
                                .format(new java.util.Date(j.atMs)));
            }
            rq.done();
        }

        // This node: spec-sheet rows; the "keep awake" button only where proposing it is useful.
        UiState.DeviceCard d = s.device;
        ((ImageView) device.findViewById(R.id.card_icon))
                .setImageResource(d.television ? R.drawable.ic_tv : R.drawable.ic_smartphone);
        ((TextView) device.findViewById(R.id.card_title))
                .setText(d.title == null || d.title.isEmpty() ? getString(R.string.card_device) : d.title);
        // Without a battery a fixed text is shown. Otherwise the charging or discharging text
        // carries the percentage.
        String battery = !d.hasBattery ? getString(R.string.battery_none)
                : getString(d.charging ? R.string.battery_charging
                        : R.string.battery_discharging, d.batteryPct);
        RowTable rq = new RowTable(device);
        rq.add(d.soc, getString(R.string.row_chip));
        rq.add(d.ram, getString(R.string.row_memory));
        rq.add(battery, getString(R.string.row_battery));
        rq.add(d.os, getString(R.string.row_system));
        String rt = d.runtime;
        // Only the two known runtime keys are swapped for localized names; any other value,
        // including null, goes through unchanged.
        if ("litert2".equals(rt)) rt = getString(R.string.runtime_litert2);
        else if ("nnapi".equals(rt)) rt = getString(R.string.runtime_nnapi);
        rq.add(rt, getString(R.string.row_runtime));
        rq.done();
        Intent exemption = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Not every device has a screen for this setting.
        boolean canExempt = exemption.resolveActivity(requireContext().getPackageManager()) != null;
        if (d.suggestExemption && canExempt) {
            ResultKt.cardBody(device, getString(R.string.keep_awake_hint, getString(R.string.brand_name)));
            ResultKt.action(device, R.id.action_primary, R.layout.button_tonal,
                    getString(R.string.keep_awake_button),
                    R.drawable.ic_battery_full, v -> startActivity(exemption));
        } else {
            // Body and button are cleared explicitly so a hint shown on an earlier render does not
            // linger.
            ResultKt.cardBody(device, null);
            ResultKt.hideAction(this.device, R.id.action_primary);
        }

        // Neighbours.
        java.util.List<UiState.PeerRow> peerRows = s.peers;
        // Rows are rebuilt even when the list is empty, and only the card's visibility depends on
        // the list.
        ResultKt.visible(peers, !peerRows.isEmpty());
        RowTable pq = new RowTable(peers);
        String dot = getString(R.string.separator_dot);
        // Discovered takes precedence over the up or down status. For example, a discovered peer
        // that is also up shows discovered.
        for (UiState.PeerRow p : peerRows)
            pq.add(ResultKt.host(p.url) + dot + getString(p.discovered ? R.string.peer_discovered
                    : p.up ? R.string.peer_up : R.string.peer_down), p.name);
        pq.done();

        // Notes, led by the waiting keys when the recipes card isn't there to show them.
        java.util.List<String> noteRows = s.notes;
        // Waiting keys are counted here only while the recipes card is hidden, so the count and
        // its review button appear on one card only.
        int keysEntry = s.recipesVisible ? 0 : s.settings.keysPending;
        // The card is shown if there is at least one note or waiting key. The keys line goes
        // first, and each entry gets a bullet prefix.
        ResultKt.visible(notes, !noteRows.isEmpty() || keysEntry > 0);
        RowTable nq = new RowTable(notes);
        if (keysEntry > 0)
            nq.line("\u2022 " + getResources().getQuantityString(
                    R.plurals.keys_waiting, keysEntry, keysEntry));
        for (String note : noteRows) nq.line("\u2022 " + note);
        nq.done();
        if (keysEntry > 0)
            ResultKt.action(notes, R.id.action_tertiary, R.layout.button_tonal,
                    getString(R.string.keys_review), R.drawable.ic_key,
                    v -> GatewayActions.IO.execute(new GatewayActions$RefreshTask(
                            requireContext().getApplicationContext(), false, (byte) 0)));
        else ResultKt.hideAction(notes, R.id.action_tertiary);
    }
}
