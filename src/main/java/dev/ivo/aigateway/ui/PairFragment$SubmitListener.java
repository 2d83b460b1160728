/*
 * Lets the keyboard submit the pairing form: an Enter key-down or the IME Go action calls the
 * fragment's submit and reports the event as handled.
 */
package dev.ivo.aigateway.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class PairFragment$SubmitListener implements TextView.OnEditorActionListener {
    public final PairFragment fragment;

    public PairFragment$SubmitListener(PairFragment pairFragment) {
        this.fragment = pairFragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Either an Enter key-down or Go submits.
        if (!(keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) && i != EditorInfo.IME_ACTION_GO) {
            // Any other action, including the Enter key-up, returns false, so one Enter press
            // submits only once.
            return false;
        }
        this.fragment.submit();
        return true;
    }
}
