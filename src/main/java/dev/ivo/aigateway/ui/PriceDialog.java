/*
 * Builds the price dialog from its fragment arguments, checks the typed amount on Save, and hands
 * the change to MarketRepository's worker thread. The positive button is wired in an on-show
 * listener, so a bad amount leaves the dialog open with an error under the field. A valid amount
 * disables Save and posts setPrivatePrice with a kind-0 ResultConsumer, which posts the returned
 * error string back to this dialog through the inflated view.
 */
package dev.ivo.aigateway.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;

import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;

/**
 * Edits one model's price, together with its market and enabled switches.
 */
public final class PriceDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        var args = requireArguments();
        var view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_price, null, false);
        var layout = (TextInputLayout) view.findViewById(R.id.price_layout);
        var input = (EditText) view.findViewById(R.id.price_input);
        var market = (MaterialSwitch) view.findViewById(R.id.market_switch);
        var enabled = (MaterialSwitch) view.findViewById(R.id.enabled_switch);
        // Arguments fill the fields only on first creation, so recreating the dialog does not
        // overwrite the input that was restored.
        if (saved == null) {
            input.setText(Helpers.amount(args.getLong("price")));
            market.setChecked(args.getBoolean("market"));
            enabled.setChecked(args.getBoolean("enabled"));
        }
        long suggested = args.getLong("suggested");
        // A negative suggested price means no suggestion; low and high are clamped at zero, so a
        // negative bound prints as zero.
        if (suggested >= 0) {
            layout.setHelperText(getString(R.string.market_edit_suggested,
                    Helpers.amount(suggested), Helpers.amount(Math.max(0, args.getLong("low"))),
                    Helpers.amount(Math.max(0, args.getLong("high")))));
        }
        var fee = (TextView) view.findViewById(R.id.fee_text);
        fee.setText(getString(R.string.market_edit_fee, Helpers.percent(args.getDouble("fee"))));
        // ResultKt.visible is passed false when the fee is zero or less.
        ResultKt.visible(fee, args.getDouble("fee") > 0);
        var dialog = new MaterialAlertDialogBuilder(requireContext(), R.style.ThemeOverlay_Gateway_Dialog)
                .setIcon(R.drawable.ic_payments)
                .setTitle(getString(R.string.market_edit_title, args.getString("title")))
                .setView(view)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_save, null)
                .create();
        // The click listener goes on after show: otherwise every invalid value would close the dialog.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Decimal amount with up to six places, in millionths; -1 when it does not parse.
                    long micros = -1;
                    // Commas become points so either decimal mark works, e.g. "1,5" becomes "1.5".
                    String text = input.getText().toString().trim().replace(',', '.');
                    // Only digits with at most one point pass, so signs, exponents and inner
                    // spaces are refused before BigDecimal sees them; a lone "." is excluded
                    // because it has no digits.
                    if (!text.isEmpty() && text.matches("\\d*\\.?\\d*") && !text.equals(".")) {
                        try {
                            // A leading point gets a zero, e.g. ".25" becomes "0.25"; a trailing
                            // point, as in "3.", still parses as 3.
                            var amount = new BigDecimal(text.startsWith(".") ? "0" + text : text);
                            // Trailing zeros do not count toward the six places: "1.5000000"
                            // strips to scale 1 and passes, while "0.0000001" has scale 7 and is
                            // refused.
                            if (amount.stripTrailingZeros().scale() <= 6) {
                                // For example 1.5 becomes 1500000; a value beyond long range makes
                                // longValueExact throw, and the catch leaves micros at -1.
                                micros = amount.movePointRight(6).longValueExact();
                            }
                        } catch (RuntimeException ignored) {
                            // not a usable amount: stays invalid
                        }
                    }
                    if (micros < 0) {
                        layout.setError(getString(R.string.market_edit_invalid));
                        return;
                    }
                    layout.setError(null);
                    // Save stays disabled while the worker runs, so a second tap cannot post a
                    // duplicate update.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    String model = args.getString("model");
                    var repository = MarketRepository.get();
                    // Copies go into effectively final locals for the worker lambda, and the
                    // switch states are read here on the UI thread.
                    long price = micros;
                    String type = market.isChecked() ? "market" : "private";
                    Boolean on = enabled.isChecked();
                    var callback = new ResultConsumer(this, view, (byte) 0);
                    repository.worker.post(() -> repository.setPrivatePrice(model, price, type, on, callback));
                }));
        return dialog;
    }
}
