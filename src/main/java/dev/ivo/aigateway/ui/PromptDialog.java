/*
 * Shows the pending prompt whose id is in the arguments, looked up through GatewayActions. It
 * sends an answer back: true or false from the buttons, or null when the dialog is cancelled. The
 * answered flag links these paths, so a cancel after a button press, or after the prompt was found
 * missing, sends nothing more. Kind values 2, 1 and 0 select the key-trust, reset and pairing
 * content, and each case fills the RowTable, the intro and the warning text.
 */
package dev.ivo.aigateway.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;
import dev.ivo.aigateway.Unboxed;

import java.util.Locale;

public final class PromptDialog extends DialogFragment {

    /**
     * This is set before an answer is sent, and also when the prompt is missing, so that onCancel
     * skips its null answer.
     */
    public boolean answered;

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        var prompt = GatewayActions.promptById(requireArguments().getLong("id"));
        var builder = new MaterialAlertDialogBuilder(requireContext());
        // When no prompt has this id, a bare dialog is returned and onStart then dismisses it.
        if (prompt == null) {
            answered = true;
            return builder.create();
        }
        var publishers = prompt.publishers;
        String hub = prompt.hub;
        var view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_prompt, null, false);
        var intro = (TextView) view.findViewById(R.id.prompt_intro);
        var rows = view.findViewById(R.id.prompt_rows);
        var warning = (TextView) view.findViewById(R.id.prompt_warning);
        var table = new RowTable(rows);
        // A kind outside 0 to 2 matches no case, so the dialog gets the view but no title and no
        // buttons.
        switch (Unboxed.ordinal(prompt.kind)) {
            case 2 -> {
                builder.setIcon(R.drawable.ic_key).setTitle(R.string.trust_key_title);
                intro.setText(R.string.trust_key_body);
                table.add(prompt.keyId, getString(R.string.trust_key_id));
                table.add(prompt.keyFingerprint, getString(R.string.trust_key_fingerprint));
                ResultKt.visible(warning, false);
                builder.setPositiveButton(R.string.trust_key_accept, (d, w) -> answer(true))
                        .setNegativeButton(R.string.trust_key_ignore, (d, w) -> answer(false));
            }
            case 1 -> {
                builder.setIcon(R.drawable.ic_restart_alt).setTitle(R.string.confirm_reset_title);
                intro.setText(hub == null
                        ? getString(R.string.confirm_reset_body)
                        : getString(R.string.confirm_reset_body) + "\n\n"
                        + getString(R.string.confirm_reset_then, hub));
                warning.setText(R.string.confirm_pair_warning);
                // The pairing warning applies only when a hub is given, since the reset is then
                // followed by pairing with that hub.
                ResultKt.visible(warning, hub != null);
                builder.setPositiveButton(R.string.confirm_reset_accept, (d, w) -> answer(true))
                        .setNegativeButton(R.string.confirm_reset_keep, (d, w) -> answer(false));
            }
            case 0 -> {
                builder.setIcon(R.drawable.ic_shield)
                        .setTitle(getString(R.string.confirm_pair_title, ResultKt.host(hub)));
                // Reason 2 selects the file wording; any other reason uses the intent wording.
                intro.setText(prompt.reason == 2
                        ? R.string.confirm_pair_reason_file : R.string.confirm_pair_reason_intent);
                table.add(hub, getString(R.string.confirm_pair_hub));
                String pin = prompt.hubCertSha256;
                String cert;
                if (pin == null) {
                    cert = getString(R.string.confirm_pair_cert_none);
                } else {
                    // Hex digest in lower case, split into groups of four.
                    String hex = pin.replace(":", "").replace(" ", "").toLowerCase(Locale.ROOT);
                    var grouped = new StringBuilder();
                    for (int i = 0; i < hex.length(); i += 4) {
                        if (i > 0) {
                            grouped.append(' ');
                        }
                        grouped.append(hex, i, Math.min(hex.length(), i + 4));
                    }
                    cert = grouped.toString();
                }
                table.add(cert, getString(R.string.confirm_pair_cert));
                // Publishers is never null because Prompt replaces a null list with an empty one,
                // so the empty case shows the none label.
                table.add(publishers.isEmpty()
                                ? getString(R.string.confirm_pair_keys_none)
                                : String.join(", ", publishers),
                        getString(R.string.confirm_pair_keys));
                if (prompt.deviceFlow) {
                    table.line(getString(R.string.confirm_pair_device_flow));
                }
                warning.setText(R.string.confirm_pair_warning);
                builder.setPositiveButton(R.string.confirm_pair_accept, (d, w) -> answer(true))
                        .setNegativeButton(R.string.action_cancel, (d, w) -> answer(false));
            }
        }
        // This runs after whichever case added its rows, and also when no case matched.
        table.done();
        builder.setView(view);
        return builder.create();
    }

    public void answer(boolean accepted) {
        answered = true;
        GatewayActions.answer(requireContext(), requireArguments().getLong("id"), accepted);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Skipped once a button has answered or the prompt was found missing, so the gateway never
        // receives a second answer from this dialog.
        if (!answered) {
            answered = true;
            // back / outside = cancel
            GatewayActions.answer(requireContext(), requireArguments().getLong("id"), null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The prompt is gone: this dialog must not linger.
        if (GatewayActions.promptById(requireArguments().getLong("id")) == null) {
            dismissAllowingStateLoss();
        }
    }
}
