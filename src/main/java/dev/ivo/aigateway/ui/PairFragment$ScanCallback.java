package dev.ivo.aigateway.ui;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.snackbar.Snackbar;
import com.journeyapps.barcodescanner.ScanIntentResult;

import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.pair.PairingPayload;

/**
 * Kind 0 handles a scan result. Any other kind handles the camera permission result, where obj is
 * a Boolean.
 */
public final /* synthetic */ class PairFragment$ScanCallback implements ActivityResultCallback {
    public final /* synthetic */ byte classId;
    public final /* synthetic */ PairFragment fragment;

    public /* synthetic */ PairFragment$ScanCallback(PairFragment pairFragment, byte b) {
        this.classId = b;
        this.fragment = pairFragment;
    }

    @Override
    public final void onActivityResult(Object obj) {
        byte b = this.classId;
        PairFragment pairFragment = this.fragment;
        switch (b) {
            case 0:
                ScanIntentResult scanIntentResult = (ScanIntentResult) obj;
                // A cancelled scan yields null contents and is ignored silently.
                if (scanIntentResult == null || scanIntentResult.getContents() == null) {
                    return;
                }
                try {
                    // A scanned payload that fails to parse is reported the same way as a typed
                    // one.
                    GatewayActions.pair(pairFragment.requireContext().getApplicationContext(), PairingPayload.parse(scanIntentResult.getContents()), 1);
                    return;
                } catch (IllegalArgumentException e) {
                    pairFragment.showInputError(e.getMessage());
                    return;
                }
            default:
                if (((Boolean) obj).booleanValue()) {
                    pairFragment.scan();
                    return;
                }
                // With no view, the denial is dropped: no snackbar appears and focus does not
                // move.
                View view = pairFragment.getView();
                if (view != null) {
                    // 0 is Snackbar.LENGTH_LONG.
                    Snackbar.make(view, (int) R.string.camera_denied, 0).show();
                    pairFragment.code.requestFocus();
                    return;
                }
                return;
        }
    }
}
