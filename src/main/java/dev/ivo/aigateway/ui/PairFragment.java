package dev.ivo.aigateway.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.NsdHubDiscovery;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.pair.DiscoveredHub;
import dev.ivo.aigateway.pair.PairingPayload;

import java.util.List;

/**
 * The hub pairing screen: pair with a typed or scanned code, start a device-code
 * pairing, or look for a hub on the local network.
 *
 * <p>Everything here funnels into {@link GatewayActions#pair} or
 * {@link GatewayActions#pairWithDiscovered}; this class only assembles the
 * {@link PairingPayload}.
 */
public final class PairFragment extends BaseFragment {

    public TextInputLayout hubLayout, codeLayout;
    public TextInputEditText hub, code;
    public View progressRow, problem;
    public TextView progressText;
    public View pairButton, deviceButton, findButton;

    /** The hub picked from discovery, or {@code null} when none was picked. */
    public DiscoveredHub chosen;

    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created,
     * which registerForActivityResult requires.
     */
    public final ActivityResultLauncher<ScanOptions> scanner = registerForActivityResult(
            new ScanContract(), result -> {
                // A cancelled scan returns null contents, so nothing is paired and no error is
                // shown.
                if (result == null || result.getContents() == null) return;
                try {
                    // A QR that doesn't parse fails here, same as a typed code would.
                    GatewayActions.pair(requireContext().getApplicationContext(),
                            PairingPayload.parse(result.getContents()), 1);
                } catch (IllegalArgumentException e) {
                    showInputError(e.getMessage());
                }
            });

    /**
     * When permission is granted, the scanner opens straight away. When it is refused, the user is
     * sent to the code field instead.
     */
    public final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    scan();
                } else if (getView() != null) {
                    // Without the camera, the code has to be typed.
                    Snackbar.make(getView(), R.string.camera_denied, Snackbar.LENGTH_LONG).show();
                    code.requestFocus();
                }
            });

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup group, @Nullable Bundle s) {
        return inflater.inflate(R.layout.fragment_pair, group, false);
    }

    @Override public void onViewCreated(View v, @Nullable Bundle s) {
        hubLayout = v.findViewById(R.id.hub_layout);
        codeLayout = v.findViewById(R.id.code_layout);
        hub = v.findViewById(R.id.hub_input);
        code = v.findViewById(R.id.code_input);
        progressRow = v.findViewById(R.id.progress_row);
        progressText = v.findViewById(R.id.progress_text);
        problem = v.findViewById(R.id.problem);
        pairButton = v.findViewById(R.id.pair_button);
        deviceButton = v.findViewById(R.id.device_code_button);
        findButton = v.findViewById(R.id.find_hub_button);
        // All view fields are assigned before super.onViewCreated runs, so anything it triggers
        // finds them set.
        super.onViewCreated(v, s);

        // A recreation restores the field's own text; only a first show gets the
        // default hub.
        if (s == null) hub.setText(R.string.brand_default_hub);

        // The layout may have no scan card, and then all of its setup is skipped.
        View scan = v.findViewById(R.id.scan_card);
        if (scan != null) {
            // The scan card only shows on devices with a camera.
            boolean hasCamera = requireContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            ResultKt.visible(scan, hasCamera);
            scan.setOnClickListener(ignored -> {
                // If the permission was granted earlier, the scanner opens at once and no
                // rationale dialog appears.
                if (requireContext().checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    scan();
                    return;
                }
                // Explain why the camera is needed before asking for it.
                new MaterialAlertDialogBuilder(requireContext())
                        .setIcon(R.drawable.ic_qr_code_scanner)
                        .setTitle(R.string.camera_rationale_title)
                        .setMessage(R.string.camera_rationale_body)
                        .setPositiveButton(R.string.camera_rationale_allow,
                                (d, w) -> cameraPermission.launch(Manifest.permission.CAMERA))
                        .setNegativeButton(R.string.action_cancel, null)
                        .show();
            });
            ResultKt.focusable(scan);
        }

        pairButton.setOnClickListener(ignored -> submit());
        deviceButton.setOnClickListener(ignored -> openDeviceFlow());
        // The find button is optional in the layout, like the scan card.
        if (findButton != null) {
            findButton.setOnClickListener(ignored -> {
                // Off until the search's hubs are rendered.
                findButton.setEnabled(false);
                Snackbar.make(requireView(), R.string.pair_find_searching, Snackbar.LENGTH_SHORT).show();
                // Discovery results are handed back on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                Context context = requireContext();
                new NsdHubDiscovery(context, CoreHolder.log(context))
                        .browse(new ResultConsumer(this, handler, (byte) 1));
            });
        }

        v.findViewById(R.id.progress_cancel).setOnClickListener(ignored -> GatewayActions.cancelPairing());

        code.setOnEditorActionListener((tv, actionId, event) -> {
            // Only the key-down of Enter counts, so one hardware press submits once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_GO || enter) {
                submit();
                return true;
            }
            return false;
        });

        // Typing in a field is acknowledging its error.
        hub.addTextChangedListener(new PairFragment$ClearErrorWatcher(hubLayout, (byte) 0));
        code.addTextChangedListener(new PairFragment$ClearErrorWatcher(codeLayout, (byte) 0));

        // On a TV, start in the code field, but only on a first show.
        if (s == null && tv()) code.requestFocus();
    }

    /**
     * Reads only the pairing part of the state. Phase 2 counts as busy, and phase 7 with an error
     * may raise the problem card.
     */
    @Override public void render(UiState state) {
        PairingProgress p = state.pairing;
        // Phase 2: the hub is being contacted.
        boolean busy = p.phase == 2;

        ResultKt.visible(progressRow, busy);
        if (busy) progressText.setText(
                getString(R.string.pair_contacting, ResultKt.host(p.hub)));

        // While the hub is being contacted, the fields and buttons are disabled.
        hub.setEnabled(!busy);
        code.setEnabled(!busy);
        pairButton.setEnabled(!busy);
        deviceButton.setEnabled(!busy);
        // The find button, like the others, is disabled while the hub is being contacted.
        if (findButton != null) findButton.setEnabled(!busy);

        // A phase 7 from a device-code attempt leaves the problem card as it was.
        if (p.phase == 7 && !p.deviceFlow) {
            // This local int shadows the code field for the rest of the branch.
            int code = ResultKt.pairing(p.error);
            // Code 10 gets no problem card.
            if (code != 10) {
                showProblem(Helpers.pairingProblem(requireContext(), code), p.error);
            } else {
                problem.setVisibility(View.GONE);
            }
        } else if (busy) {
            // A fresh attempt replaces the old verdict.
            problem.setVisibility(View.GONE);
        }
    }

    /** The hubs a network search found: a chooser, or a note that there are none. */
    public void render(List<DiscoveredHub> hubs) {
        if (getView() == null) return;
        // The search is over, so another one may start.
        if (findButton != null) findButton.setEnabled(true);
        if (hubs.isEmpty()) {
            Snackbar.make(getView(), R.string.pair_find_none, Snackbar.LENGTH_LONG).show();
            return;
        }
        String[] items = new String[hubs.size()];
        for (int i = 0; i < items.length; i++) {
            DiscoveredHub h = hubs.get(i);
            items[i] = (DiscoveredHub.safeName(h.name) && !h.name.isEmpty() ? h.name + "\n" : "") + h.pairUrl();
        }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.pair_find)
                .setItems(items, new ConfirmDialogClickListener(this, hubs, (byte) 1))
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Scans QR codes only, with no beep and in any orientation.
     */
    public void scan() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt(getString(R.string.pair_scan_prompt));
        options.setBeepEnabled(false);
        options.setOrientationLocked(false);
        scanner.launch(options);
    }

    public void showProblem(String text, @Nullable String detail) {
        ((TextView) problem.findViewById(R.id.problem_title)).setText(R.string.pair_error_title);
        ((TextView) problem.findViewById(R.id.problem_text)).setText(text);
        TextView d = problem.findViewById(R.id.problem_details);
        // A null detail clears the details line.
        d.setText(detail == null ? null : getString(R.string.details_prefix, detail));
        // The details line is hidden when the detail is null or empty. The title is always the
        // generic pairing error.
        ResultKt.visible(d, detail != null && !detail.isEmpty());
        problem.setVisibility(View.VISIBLE);
    }

    public void submit() {
        // A code is required here; the device-code button pairs without one.
        String codeText = text(code);
        if (codeText.isEmpty()) {
            codeLayout.setError(getString(R.string.pair_code_required));
            code.requestFocus();
            return;
        }
        // Use the discovered hub only while the URL field still shows its pair URL.
        DiscoveredHub named = chosen != null && chosen.pairUrl().equals(text(hub)) ? chosen : null;
        // A code starting with '{' always goes through parsing, even when a discovered hub is
        // chosen.
        if (named != null && !codeText.startsWith("{")) {
            try {
                GatewayActions.pairWithDiscovered(requireContext(), named, codeText);
            } catch (IllegalArgumentException e) {
                showInputError(e.getMessage());
            }
        } else try {
            Context ctx = requireContext().getApplicationContext();
            String url = text(hub);
            // A code starting with '{' is a whole pairing payload; anything else is
            // a one-time code for the hub in the URL field.
            GatewayActions.pair(ctx, codeText.startsWith("{") ? PairingPayload.parse(codeText)
                    : codeText.isEmpty() ? PairingPayload.of(url, null, true)
                    : PairingPayload.of(url, codeText, false), 1);
        } catch (IllegalArgumentException e) {
            showInputError(e.getMessage());
        }
    }

    /**
     * Shows a pairing error on the field it concerns (8: the hub URL, 9: the code),
     * or as a problem card otherwise.
     */
    public void showInputError(String detail) {
        int reason = ResultKt.pairing(detail);
        String text = Helpers.pairingProblem(requireContext(), reason);
        // Codes 8 and 9 put the message on a field and move focus there. Every other code shows
        // the card together with the raw detail.
        if (reason == 8) {
            hubLayout.setError(text);
            hub.requestFocus();
        } else if (reason == 9) {
            codeLayout.setError(text);
            code.requestFocus();
        } else {
            showProblem(text, detail);
        }
    }

    /**
     * Starts a pairing without a code: with the discovered hub when the URL field
     * still shows it, else with the hub whose URL was typed.
     */
    private void openDeviceFlow() {
        // This uses the same rule as submit: the discovered hub applies only while the field still
        // shows its pair URL.
        DiscoveredHub named = chosen != null && chosen.pairUrl().equals(text(hub)) ? chosen : null;
        if (named != null) {
            try {
                GatewayActions.pairWithDiscovered(requireContext(), named, null);
            } catch (IllegalArgumentException e) {
                showInputError(e.getMessage());
            }
        } else {
            try {
                Context ctx = requireContext();
                String url = text(hub);
                GatewayActions.pair(ctx.getApplicationContext(), PairingPayload.of(url, null, true), 1);
            } catch (IllegalArgumentException e) {
                showInputError(e.getMessage());
            }
        }
    }

    /**
     * A null text becomes "" and surrounding whitespace is trimmed, so a whitespace-only field
     * counts as empty.
     */
    public static String text(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }
}
