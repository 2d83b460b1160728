/*
 * Builds confirmation dialogs from arguments kept in a Bundle, so they survive recreation, and
 * reports acceptance as a fragment result under the dialog's key on the manager that showed it.
 * resetPairing shows the dialog on a fragment's child manager, and onReset listens on that same
 * manager, so the two are used together. The "edit-port" key swaps the plain confirm button for a
 * numeric input that is checked before any result is sent.
 */
package dev.ivo.aigateway.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import dev.ivo.aigateway.R;

/** Confirmation dialogs; the "edit-port" key shows a port input instead. */
public final class ConfirmDialog extends DialogFragment {
  /**
   * Pass 0 for icon or body to leave them out; destructive selects the destructive dialog theme.
   */
  public static ConfirmDialog of(
      String key, int title, int body, int ok, int icon, boolean destructive) {
    ConfirmDialog d = new ConfirmDialog();
    Bundle args = new Bundle();
    args.putString("key", key);
    args.putInt("title", title);
    args.putInt("body", body);
    args.putInt("ok", ok);
    args.putInt("icon", icon);
    args.putBoolean("destructive", destructive);
    d.setArguments(args);
    return d;
  }

  /** Listens for the result of the dialog shown by {@link #resetPairing}. */
  public static void onReset(BaseFragment fragment) {
    // The listener is bound to the view lifecycle, so it is removed when the view is destroyed; it
    // sits on the child manager because resetPairing shows the dialog there and the result is set
    // there.
    fragment
      .getChildFragmentManager()
      .setFragmentResultListener(
          "confirm-reset", fragment.getViewLifecycleOwner(), new BaseFragmentListener(fragment));
  }

  public static void resetPairing(Fragment fragment) {
    ConfirmDialog.of(
        "confirm-reset",
        R.string.reset_title,
        R.string.reset_body,
        R.string.reset_accept,
        R.drawable.ic_restart_alt,
        true)
      .show(fragment.getChildFragmentManager(), "confirm-reset");
  }

  @NonNull
  @Override
  public final Dialog onCreateDialog(@Nullable Bundle saved) {
    Bundle a = requireArguments();
    boolean destructive = a.getBoolean("destructive");
    MaterialAlertDialogBuilder b =
        new MaterialAlertDialogBuilder(
            requireContext(),
            destructive
                ? R.style.ThemeOverlay_Gateway_Dialog_Destructive
                : R.style.ThemeOverlay_Gateway_Dialog);
    b.setTitle(a.getInt("title"));
    b.setNegativeButton(R.string.action_cancel, null);
    int icon = a.getInt("icon");
    if (icon != 0) {
      b.setIcon(icon);
    }
    if (a.getInt("body") != 0) {
      b.setMessage(a.getInt("body"));
    }
    if ("edit-port".equals(a.getString("key"))) {
      View view =
          LayoutInflater.from(requireContext()).inflate(R.layout.dialog_port, null, false);
      TextInputLayout layout = view.findViewById(R.id.port_layout);
      EditText edit = view.findViewById(R.id.port_input);
      edit.setInputType(InputType.TYPE_CLASS_NUMBER);
      // Prefilling only on first creation keeps what the user typed across recreation. The value
      // comes from a "value" argument that of() does not store, so callers must add it; without it
      // the field shows 0.
      if (saved == null) {
        edit.setText(String.valueOf(a.getInt("value")));
      }
      b.setView(view);
      // The positive button is wired in onShow so that an invalid port keeps the dialog open.
      b.setPositiveButton(a.getInt("ok"), null);
      AlertDialog dialog = b.create();
      dialog.setOnShowListener(
          new ConfirmDialogShowListener(this, dialog, edit, layout));
      return dialog;
    }
    // The listener gets the arguments so it can read the key to report the result under.
    b.setPositiveButton(a.getInt("ok"), new ConfirmDialogClickListener(this, a, (byte) 0));
    return b.create();
  }
}
