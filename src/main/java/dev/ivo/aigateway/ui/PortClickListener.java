/*
 * Validates the typed port when the port dialog's positive button is clicked, sending it as the
 * "edit-port" result and closing the dialog only when it is valid.
 */
package dev.ivo.aigateway.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import dev.ivo.aigateway.R;

public final class PortClickListener implements View.OnClickListener {
  public final ConfirmDialog dialog;
  public final EditText text;
  public final TextInputLayout layout;

  public PortClickListener(
      ConfirmDialog confirmDialog,
      EditText editText,
      TextInputLayout textInputLayout) {
    this.dialog = confirmDialog;
    this.text = editText;
    this.layout = textInputLayout;
  }

  @Override
  public final void onClick(View view) {
    int port = -1;
    try {
      port = Integer.parseInt(text.getText().toString().trim());
    } catch (NumberFormatException e) {
      // Not a number: left at -1, which is rejected below.
    }
    // Accepts 1024 to 65535 inclusive: "8080" is sent, while "80", empty or non-numeric text show
    // the error and the dialog stays open for another try.
    if (port >= 1024 && port <= 65535) {
      Bundle bundle = new Bundle();
      bundle.putInt("value", port);
      dialog.getParentFragmentManager()
          .setFragmentResult("edit-port", bundle);
      dialog.dismiss();
      return;
    }
    layout.setError(
        dialog.getString(R.string.settings_direct_port_invalid));
  }
}
