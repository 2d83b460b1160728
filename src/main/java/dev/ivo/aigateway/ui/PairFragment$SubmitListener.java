package dev.ivo.aigateway.ui;

import android.view.KeyEvent;
import android.widget.TextView;

public final /* synthetic */ class PairFragment$SubmitListener implements TextView.OnEditorActionListener {
    public final /* synthetic */ PairFragment fragment;

    public /* synthetic */ PairFragment$SubmitListener(PairFragment pairFragment) {
        this.fragment = pairFragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        PairFragment pairFragment = this.fragment;
        // 66 is KEYCODE_ENTER and 0 is ACTION_DOWN. 2 is IME_ACTION_GO. Either an Enter key-down
        // or Go submits.
        if (!((keyEvent == null || keyEvent.getKeyCode() != 66 || keyEvent.getAction() != 0) ? false : true) && i != 2) {
            return false;
        }
        pairFragment.submit();
        return true;
    }
}
