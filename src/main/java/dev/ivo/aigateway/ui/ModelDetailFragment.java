/*
 * Shows one model, chosen by the "modelId" argument, as a stack of cards laid out in one or two
 * columns. onViewCreated builds the cards, sets their fixed titles, and subscribes both to the
 * market repository and to the price dialog's result. render(UiState) finds the model row and
 * fills the model cards, or shows the missing card when the row is absent. renderMarket draws the
 * marketplace card from the repository's current value. It runs from render and from the market
 * observer, and it stays hidden until render has set the title field. The edit button opens
 * PriceDialog under the tag whose result key is handled in onViewCreated.
 */
package dev.ivo.aigateway.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;

import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;

/** One model: problem callout up-top, performance, integrity, tweaks, known issues. */
public final class ModelDetailFragment extends BaseFragment {
    /**
     * Card views, assigned in onViewCreated and null before it runs; render and renderMarket fill
     * them in place on every update.
     */
    public View header;
    public View problem;
    public View market;
    public View perf;
    public View integrity;
    public View tweaks;
    public View issues;
    public View missing;
    /** Title of the shown model, or null when it isn't known; quoted on the price dialog. */
    public String title;

    /**
     * Returns true to BaseFragment; the market observer below calls refreshDone after each market
     * update.
     */
    @Override public boolean pullToRefresh() { return true; }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.view_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle saved) {
        // cols[0] and cols[1] are indexed on every layout, so split must return at least two
        // columns; the market card's column depends on tv().
        LinearLayout[] cols = Helpers.split(view.findViewById(R.id.content), tv());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // Within a column, cards appear in the order they are added here.
        header = add(cols[0], inflater, R.layout.card_rows);
        problem = add(cols[0], inflater, R.layout.view_problem); // hidden unless the model's errored
        market = add(tv() ? cols[1] : cols[0], inflater, R.layout.card_rows);
        perf = add(cols[0], inflater, R.layout.card_rows);
        integrity = add(cols[0], inflater, R.layout.card_rows);
        tweaks = add(cols[1], inflater, R.layout.card_rows);
        issues = add(cols[1], inflater, R.layout.card_rows);
        // Shown when the model id isn't among the known models.
        missing = add(cols[0], inflater, R.layout.card_rows);
        // Runs only after all card fields are assigned.
        super.onViewCreated(view, saved);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> requireActivity().onBackPressed());

        ResultKt.card(perf, R.drawable.ic_speed, getString(R.string.section_performance));
        ResultKt.card(integrity, R.drawable.ic_verified_user, getString(R.string.section_integrity));
        ResultKt.card(tweaks, R.drawable.ic_tune, getString(R.string.section_tweaks));
        ResultKt.card(issues, R.drawable.ic_bug_report, getString(R.string.section_known_issues));
        ResultKt.card(market, R.drawable.ic_payments, getString(R.string.section_marketplace));
        // Start hidden until the market state has been rendered.
        market.setVisibility(View.GONE);
        // Each repository update redraws just the market card, not the model cards.
        MarketRepository.get().observe(getViewLifecycleOwner(), s -> {
            if (getView() == null) return; // the hub answer can outlive the page
            renderMarket();
            refreshDone();
        });
        // Reports the outcome of the price dialog.
        getChildFragmentManager().setFragmentResultListener(
                "price-saved", getViewLifecycleOwner(), (key, bundle) -> {
                    // A null error means success, "FORBIDDEN" gets its own message, and any other
                    // code is put into the generic failure text.
                    String error = bundle.getString("error");
                    String message;
                    if (error == null) message = getString(R.string.market_saved);
                    else if ("FORBIDDEN".equals(error)) message =
                            getString(R.string.market_save_forbidden);
                    else message = getString(R.string.market_save_failed, error);
                    Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show();
                });
        ResultKt.card(missing, R.drawable.ic_info, getString(R.string.model_detail_missing_title));
        ResultKt.cardBody(missing, getString(R.string.model_detail_missing_body));

        // The market and missing cards are not in this list, so they never take D-pad focus here.
        if (tv()) {
            // Make the cards traversable with the D-pad, in reading order.
            for (View card : new View[]{header, perf, integrity, tweaks, issues}) {
                card.setFocusable(true);
                ResultKt.focusable(card);
            }
        }
    }

    /** Inflates {@code layout} into {@code parent} and appends it. */
    private static View add(ViewGroup parent, LayoutInflater inflater, int layout) {
        // Inflating against the parent without attaching gives the view the parent's layout
        // params; addView then appends it as the last child.
        View view = inflater.inflate(layout, parent, false);
        parent.addView(view);
        return view;
    }

    @Override
    public void render(UiState s) {
        // A missing argument gives a null id, which no row.id.equals matches, so the missing card
        // shows.
        String id = requireArguments().getString("modelId");
        UiState.ModelRow m = null;
        for (UiState.ModelRow row : s.models) {
            // The first row with a matching id wins, and later duplicates are ignored.
            if (row.id.equals(id)) { m = row; break; }
        }
        MaterialToolbar toolbar = requireView().findViewById(R.id.toolbar);
        boolean known = m != null;
        // Only these five cards are toggled; the problem callout is handled separately below.
        for (View card : new View[]{header, perf, integrity, tweaks, issues}) {
            ResultKt.visible(card, known);
        }
        title = known ? m.title : null; // quoted on the price dialog
        renderMarket(); // the title decides whether the market card shows
        ResultKt.visible(missing, !known);
        if (!known) {
            toolbar.setTitle(R.string.model_detail_missing_title);
            problem.setVisibility(View.GONE);
            // The hidden cards keep whatever they showed last; they are only refilled once the
            // model is found again.
            return;
        }
        toolbar.setTitle(m.title);

        Context ctx = requireContext();
        // Accelerators 1, 2 and 3 are GPU, NPU and CPU. Any other value yields null, and the
        // accelerator row then shows only the raw backend.
        String accel = switch (m.accelerator) {
            case 1 -> ctx.getString(R.string.accel_gpu);
            case 2 -> ctx.getString(R.string.accel_npu);
            case 3 -> ctx.getString(R.string.accel_cpu);
            default -> null;
        };

        ResultKt.card(header, R.drawable.ic_neurology, m.title);
        // State 3 falls to the default together with every state above 4.
        ResultKt.chip(ResultKt.cardChip(header), Helpers.modelState(requireContext(), m.state),
                switch (m.state) {
                    case 1 -> 1;
                    case 2 -> 2;
                    case 4 -> 4;
                    default -> 5;
                }, 0);
        RowTable headerRows = new RowTable(header);
        headerRows.add(m.id + " " + getString(R.string.model_version, m.version), getString(R.string.row_model));
        headerRows.add(m.task, getString(R.string.row_task));
        headerRows.add(m.input, getString(R.string.row_input));
        headerRows.add(m.output, getString(R.string.row_output));
        // memoryMB of zero or less passes null instead of a formatted size.
        headerRows.add(m.memoryMB > 0 ? ResultKt.memory(m.memoryMB) : null, getString(R.string.row_model_memory));
        headerRows.done();

        // The callout is hidden again on each render where the error has cleared.
        if (m.error != null) {
            TextView title = problem.findViewById(R.id.problem_title);
            title.setText(R.string.model_error_title);
            ((TextView) problem.findViewById(R.id.problem_text)).setText(m.error);
            problem.setVisibility(View.VISIBLE);
        } else {
            problem.setVisibility(View.GONE);
        }

        // ---- performance ----
        RowTable perfRows = new RowTable(perf);
        // With accelerator 1 and backend "b" this gives "GPU (b)", and with a null backend just
        // "GPU"; an unknown accelerator leaves the raw backend, possibly null.
        String backend = m.backend;
        if (accel != null) {
            backend = backend == null ? accel : accel + " (" + m.backend + ")";
        }
        perfRows.add(backend, getString(R.string.row_accelerator));
        // When p50 is missing, a fixed no-latency text replaces the p50/p90 pair.
        perfRows.add(m.p50 == null
                ? getString(R.string.model_no_latency)
                : getString(R.string.latency_value, m.p50, m.p90), getString(R.string.row_latency));
        // Zero counts pass null for samples, failures, loads and queue, while jobs is passed even
        // at zero.
        perfRows.add(m.samples > 0 ? String.valueOf(m.samples) : null, getString(R.string.row_samples));
        perfRows.add(ResultKt.count(m.jobs), getString(R.string.row_jobs));
        perfRows.add(m.failures > 0 ? ResultKt.count(m.failures) : null, getString(R.string.row_failures));
        perfRows.add(m.loads > 0 ? String.valueOf(m.loads) : null, getString(R.string.row_loads));
        perfRows.add(m.queue > 0 ? String.valueOf(m.queue) : null, getString(R.string.row_queue));
        perfRows.add(m.skipped.isEmpty()
                ? null : String.join(", ", m.skipped), getString(R.string.row_skipped));
        perfRows.done();

        // ---- integrity ----
        RowTable integrityRows = new RowTable(integrity);
        // The signer shows only when signed is true and signedBy is present; otherwise the
        // unsigned text is used.
        integrityRows.add(m.signed && m.signedBy != null ? m.signedBy : getString(R.string.row_unsigned),
                getString(R.string.row_signed_by));
        integrityRows.add(m.sha256Short, getString(R.string.row_sha256));
        integrityRows.done();
        // The row shows the short hash, but the button copies the full one, and the button is only
        // added when a full hash exists.
        if (m.sha256 != null && !m.sha256.isEmpty()) {
            // m is reassigned in the search loop and so isn't effectively final; copying into a
            // local lets the lambda capture the hash.
            String full = m.sha256;
            ResultKt.action(integrity, R.id.action_primary, R.layout.button_text, getString(R.string.action_copy),
                    R.drawable.ic_content_copy,
                    v -> {
                        ClipboardManager clipboard = requireContext().getSystemService(ClipboardManager.class);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.row_sha256), full));
                        }
                        Snackbar.make(requireView(), R.string.copied,
                                Snackbar.LENGTH_SHORT).show();
                    })
                    .setContentDescription(getString(R.string.action_copy)
                            + " " + getString(R.string.row_sha256));
        }

        // ---- tweaks ----
        RowTable tweakRows = new RowTable(tweaks);
        // Each tweak is a key and value pair; the five known keys get labels and any other key
        // shows as is, e.g. {"allowFp16","true"} becomes the fp16 label with "on", and
        // {"numThreads","4"} the threads label with "4".
        for (String[] tweak : m.tweaks) {
            String name = switch (tweak[0]) {
                case "accelerators" -> ctx.getString(R.string.tweak_accelerators);
                case "nnapiAccelerator" -> ctx.getString(R.string.tweak_nnapi);
                case "mmapModel" -> ctx.getString(R.string.tweak_mmap);
                case "numThreads" -> ctx.getString(R.string.tweak_threads);
                case "allowFp16" -> ctx.getString(R.string.tweak_fp16);
                default -> tweak[0];
            };
            String value = "true".equals(tweak[1]) ? ctx.getString(R.string.value_on)
                    : "false".equals(tweak[1]) ? ctx.getString(R.string.value_off)
                    : tweak[1];
            tweakRows.add(value, name);
        }
        // The source row only follows real tweaks: tweakSource wins, otherwise the recipe titles
        // joined with ", ", otherwise null.
        if (!m.tweaks.isEmpty()) {
            String source = m.tweakSource != null ? m.tweakSource
                    : m.recipeTitles.isEmpty() ? null : String.join(", ", m.recipeTitles);
            tweakRows.add(source, getString(R.string.tweak_source));
        }
        tweakRows.done();
        // A null body clears the "none" text left by an earlier render that had no tweaks.
        ResultKt.cardBody(tweaks, m.tweaks.isEmpty() ? getString(R.string.tweaks_none) : null);

        // ---- known issues ----
        RowTable issueRows = new RowTable(issues);
        // Each issue becomes a bullet line.
        for (String i : m.knownIssues) issueRows.line("\u2022 " + i);
        issueRows.done();
        ResultKt.cardBody(issues, m.knownIssues.isEmpty() ? getString(R.string.known_issues_none) : null);
    }

    /**
     * The marketplace card: the model's listing and today's sales, with
     * {@link PriceDialog} behind one button.
     */
    public void renderMarket() {
        // Reads the same argument as render, so both methods describe the same model.
        String id = requireArguments().getString("modelId");
        // The value can be null before any market state arrives; later reads check s for null.
        Market$State s = MarketRepository.get().getValue();
        // The current time is passed in, and the returned card's kind selects the branch below.
        Market$Card c = Helpers.card(s, id, System.currentTimeMillis());

        // Kind 1 hides the card, and so does a null title. The observer can call this before
        // render() has set the title.
        boolean shown = title != null && c.kind != 1;
        ResultKt.visible(market, shown);
        if (!shown) return;

        // For example, a hubBase of "h" gives "h/admin"; with no base there is no dashboard link.
        String hub = c.hubBase == null
                ? null : c.hubBase + "/admin";

        RowTable rows = new RowTable(market);
        // The edit button is hidden first on every redraw, so only the listing branch puts it
        // back.
        ResultKt.hideAction(market, R.id.action_primary);
        String body;
        // Kind 2 is loading, 4 is forbidden (quoting the hub link), 5 is offline or unavailable,
        // and anything else shows the listing.
        switch (c.kind) {
            case 2 -> {
                ResultKt.cardChip(market).setVisibility(View.GONE);
                body = getString(R.string.market_loading);
            }
            case 4 -> {
                ResultKt.cardChip(market).setVisibility(View.GONE);
                body = getString(R.string.market_forbidden, hub);
            }
            case 5 -> {
                // The offline chip and text need a state whose status is 5; otherwise the chip is
                // hidden and the unavailable text shown.
                boolean offline = s != null && s.status == 5;
                Chip chip = ResultKt.cardChip(market);
                if (offline) {
                    ResultKt.chip(chip, getString(R.string.market_chip_offline), 5, R.drawable.ic_cloud_off);
                } else {
                    chip.setVisibility(View.GONE);
                }
                body = getString(offline ? R.string.market_offline
                        : R.string.market_unavailable);
            }
            default -> {
                Market$Listing l = c.listing;
                // Chip state 4 gives the paused label, tone 3 and a pause icon; 2 gives the market
                // label, tone 1 and a payments icon; any other value gives private, tone 5 and a
                // lock.
                int st = Helpers.chip(c);
                ResultKt.chip(ResultKt.cardChip(market), getString(st == 4
                                ? R.string.market_chip_paused
                                : st == 2
                                ? R.string.market_chip_market : R.string.market_chip_private),
                        st == 4 ? 3
                                : st == 2 ? 1 : 5,
                        st == 2 ? R.drawable.ic_payments
                                : st == 4
                                ? R.drawable.ic_pause_circle : R.drawable.ic_lock);

                String price;
                // Free only when both the flat price and the per-second price are zero.
                if (l != null && l.price == 0 && l.perSecond == 0) {
                    price = getString(R.string.market_free);
                } else {
                    // A per-second price above zero adds a second line, so price 5 and per-second
                    // 2 show two lines.
                    price = getString(R.string.market_price_value, Helpers.amount(l.price))
                            + (l.perSecond > 0 ? "\n" + getString(R.string.market_price_per_second,
                            Helpers.amount(l.perSecond)) : "");
                }
                // With no market state, the fee shown is 0 percent.
                String fee = Helpers.percent(s == null ? 0 : s.feePercent);
                rows.add(price, getString(R.string.market_row_price));
                rows.add(getString(l.market() ? R.string.market_visibility_market
                                : R.string.market_visibility_private),
                        getString(R.string.market_row_visibility));
                // Sold shows when listed or when any requests happened; with 12 requests and 3
                // unverified, the unverified variant quotes both counts.
                rows.add(l.market() || c.today.requests > 0
                                ? c.today.unverified > 0
                                ? getString(R.string.market_sold_unverified,
                                ResultKt.count(c.today.requests), ResultKt.count(c.today.unverified))
                                : getString(R.string.market_sold, ResultKt.count(c.today.requests))
                                : null,
                        getString(R.string.market_row_sold_today));
                // Earned shows the net amount along with the fee, under the same listed-or-nonzero
                // rule.
                rows.add(l.market() || c.today.net > 0
                                ? getString(R.string.market_earned, Helpers.amount(c.today.net), fee)
                                : null,
                        getString(R.string.market_row_earned_today));
                // Low and high are clamped at zero before formatting, and the row needs a positive
                // suggested price.
                rows.add(l.suggested > 0 ? getString(R.string.market_suggested_range,
                                Helpers.amount(l.suggested),
                                Helpers.amount(Math.max(0, l.low)),
                                Helpers.amount(Math.max(0, l.high))) : null,
                        getString(R.string.market_row_suggested));

                // Only one notice shows, chosen by priority: stale first, then paused, then
                // private.
                StringBuilder notice = new StringBuilder();
                if (c.stale) {
                    // The age in minutes goes in as minutes times 60, so 5 minutes passes 300.
                    notice.append(c.ageMinutes > 0
                            ? getString(R.string.market_stale, ResultKt.duration(c.ageMinutes * 60))
                            : getString(R.string.market_stale_now));
                } else if (!l.enabled) {
                    notice.append(getString(R.string.market_paused_body));
                } else if (!l.market()) {
                    notice.append(getString(R.string.market_private_body));
                }
                body = notice.length() == 0 ? null : notice.toString();

                // The listing, state and id captured here are those from when the card was drawn;
                // title is the field, read at click time.
                ResultKt.action(market, R.id.action_primary, R.layout.button_tonal,
                        getString(R.string.market_edit), R.drawable.ic_payments,
                        v -> {
                            double feePercent = s == null ? 0.0 : s.feePercent;
                            PriceDialog dialog = new PriceDialog();
                            Bundle args = new Bundle();
                            args.putString("model", id);
                            args.putString("title", title);
                            args.putLong("price", l.price);
                            args.putBoolean("market", l.market());
                            args.putBoolean("enabled", l.enabled);
                            args.putLong("suggested", l.suggested);
                            args.putLong("low", l.low);
                            args.putLong("high", l.high);
                            args.putDouble("fee", feePercent);
                            dialog.setArguments(args);
                            // The tag matches the result key the listener in onViewCreated waits
                            // for.
                            dialog.show(getChildFragmentManager(), "price-saved");
                        });
            }
        }
        // This runs for every kind, but only the listing branch adds rows.
        rows.done();
        ResultKt.cardBody(market, body);
        // TV gets a refresh button that posts the repository's refresh to its worker; other
        // devices get a dashboard link only when a hub address is known.
        if (tv()) {
            ResultKt.action(market, R.id.action_secondary, R.layout.button_text,
                    getString(R.string.market_refresh), R.drawable.ic_refresh,
                    v -> MarketRepository.get().worker.post(MarketRepository.get()::refresh));
        } else if (hub != null) {
            ResultKt.action(market, R.id.action_secondary, R.layout.button_text,
                    getString(R.string.market_open_dashboard), R.drawable.ic_share,
                    v -> {
                        // Never crash on a device without a browser - say
                        // where to go instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(hub));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Snackbar.make(requireView(),
                                    getString(R.string.market_dashboard_hint, hub),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    });
        }
    }
}
