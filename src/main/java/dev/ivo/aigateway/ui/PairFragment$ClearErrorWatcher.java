package dev.ivo.aigateway.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A text watcher shared by several views: kind 0 clears a {@link TextInputLayout}'s
 * error.
 */
public final class PairFragment$ClearErrorWatcher implements TextWatcher {

    /**
     * The real type of target must match classId: TextInputLayout for 0. A mismatch fails with
     * ClassCastException on the first edit.
     */
    public final byte classId;
    public final ViewGroup target;

    public PairFragment$ClearErrorWatcher(ViewGroup viewGroup, byte b) {
        this.classId = b;
        this.target = viewGroup;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (this.classId) {
            case 0:
                break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.classId) {
            case 0:
                break;
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.classId) {
            case 0:
                ((TextInputLayout) this.target).setError(null);
                return;
        }
    }
}
