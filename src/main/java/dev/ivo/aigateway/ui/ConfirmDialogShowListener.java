/*
 * Wires the port dialog's positive button once the dialog is shown, because AlertDialog creates
 * its buttons only then and getButton returns null before. Setting the button's own click listener
 * bypasses the dialog's automatic dismissal, leaving PortClickListener to decide when to close.
 */
package dev.ivo.aigateway.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

public final class ConfirmDialogShowListener
    implements DialogInterface.OnShowListener {
  public final ConfirmDialog dialog;
  public final AlertDialog alertDialog;
  public final EditText text;
  public final TextInputLayout layout;

  public ConfirmDialogShowListener(
      ConfirmDialog confirmDialog,
      AlertDialog alertDialog,
      EditText editText,
      TextInputLayout textInputLayout) {
    this.dialog = confirmDialog;
    this.alertDialog = alertDialog;
    this.text = editText;
    this.layout = textInputLayout;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(
            new PortClickListener(this.dialog, this.text, this.layout));
  }
}
