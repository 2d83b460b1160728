/*
 * Handles dialog button and list-item clicks for two screens, picked by a byte id: 0 sends the
 * confirm dialog's result, 1 turns a tapped discovered hub into a second confirmation showing its
 * fingerprint and addresses, and any other id applies the confirmed hub to the pairing screen. Id
 * 1 builds the id-2 listener itself, so the list pick and its confirmation chain together.
 */
package dev.ivo.aigateway.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import dev.ivo.aigateway.R;
import dev.ivo.aigateway.pair.DiscoveredHub;

import java.util.List;

public final class ConfirmDialogClickListener
    implements DialogInterface.OnClickListener {
  public final byte classId;
  public final Fragment fragment;
  public final Object payload;

  public ConfirmDialogClickListener(Fragment fragment, Object obj, byte b) {
    this.classId = b;
    this.fragment = fragment;
    this.payload = obj;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    switch (this.classId) {
      case 0:
        ConfirmDialog confirmDialog = (ConfirmDialog) fragment;
        Bundle bundle = (Bundle) payload;
        // A dialog's parent manager is the one it was shown on, so the result reaches listeners
        // registered there, such as onReset's; the bundle is empty because the key alone signals
        // acceptance.
        confirmDialog.getParentFragmentManager()
            .setFragmentResult(bundle.getString("key"), new Bundle());
        break;
      case 1:
        PairFragment pairFragment = (PairFragment) fragment;
        List list = (List) payload;
        // In a list dialog, which is the tapped item's position, so this list must be in the same
        // order as the items shown.
        DiscoveredHub discoveredHub = (DiscoveredHub) list.get(which);
        MaterialAlertDialogBuilder builder =
            new MaterialAlertDialogBuilder(pairFragment.requireContext());
        builder.setTitle(R.string.pair_find_confirm_title);
        String body = pairFragment.getString(R.string.pair_find_confirm_body);
        StringBuilder message = new StringBuilder();
        String publicUrl = discoveredHub.publicUrl;
        String fingerprint = DiscoveredHub.fingerprint(discoveredHub.certSha256);
        String[] groups = fingerprint.split("-");
        String grouped;
        if (groups.length != 16) {
          // Any other group count shows the fingerprint as returned, without regrouping.
          grouped = DiscoveredHub.fingerprint(discoveredHub.certSha256);
        } else {
          // Sixteen groups are shown as four lines of four.
          StringBuilder lines = new StringBuilder();
          for (int group = 0; group < 16; group++) {
            // Group 0 gets no separator, groups 4, 8 and 12 get a newline, and every other group a
            // space.
            String separator = group == 0 ? "" : group % 4 == 0 ? "\n" : " ";
            lines.append(separator);
            lines.append(groups[group]);
          }
          grouped = lines.toString();
        }
        String publicLine;
        // With no announced public URL the line is left out entirely.
        if (publicUrl.isEmpty()) {
          publicLine = "";
        } else {
          publicLine = "\nPublic URL (as announced): " + publicUrl;
        }
        message.append(grouped)
            .append("\n\n")
            .append(body)
            .append("\n\nAddress: ")
            .append(discoveredHub.pairUrl())
            .append("\nName: \"")
            .append(discoveredHub.name)
            .append("\"")
            .append(publicLine);
        builder.setMessage(message.toString());
        builder.setPositiveButton(
            R.string.pair_find_confirm_yes,
            new ConfirmDialogClickListener(
                pairFragment, discoveredHub, (byte) 2));
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.create().show();
        break;
      default:
        PairFragment screen = (PairFragment) fragment;
        DiscoveredHub picked = (DiscoveredHub) payload;
        // The pick is kept and its pair URL written into the hub field; focus then moves to the
        // code field for the next input.
        screen.chosen = picked;
        screen.hub.setText(picked.pairUrl());
        Snackbar.make(
                screen.requireView(),
                screen.getString(R.string.pair_find_chosen, picked.pairUrl()),
                Snackbar.LENGTH_LONG)
            .show();
        screen.code.requestFocus();
    }
  }
}
