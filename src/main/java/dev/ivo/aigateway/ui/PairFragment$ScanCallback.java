/*
 * Handles two kinds of activity result for a PairFragment, chosen by classId. Kind 0 takes a QR
 * scan result, parses its text into a PairingPayload and starts pairing, sending parse errors to
 * the fragment's input-error display. Any other kind takes a camera-permission answer: granted
 * starts a scan, denied shows a snackbar and moves focus to the code field.
 */
package dev.ivo.aigateway.ui;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.snackbar.Snackbar;
import com.journeyapps.barcodescanner.ScanIntentResult;

import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.pair.PairingPayload;

public final class PairFragment$ScanCallback implements ActivityResultCallback {
    public final byte classId;
    public final PairFragment fragment;

    public PairFragment$ScanCallback(PairFragment pairFragment, byte b) {
        this.classId = b;
        this.fragment = pairFragment;
    }

    @Override
    public final void onActivityResult(Object obj) {
        PairFragment pairFragment = this.fragment;
        // The result's real type must match classId (ScanIntentResult for 0, Boolean otherwise),
        // or the cast throws ClassCastException.
        switch (this.classId) {
            case 0:
                ScanIntentResult scanIntentResult = (ScanIntentResult) obj;
                // A cancelled scan has no contents and is ignored without any message.
                if (scanIntentResult == null || scanIntentResult.getContents() == null) {
                    return;
                }
                try {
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
                // With no view, the denial is dropped without a snackbar or focus change.
                View view = pairFragment.getView();
                if (view != null) {
                    Snackbar.make(view, R.string.camera_denied, Snackbar.LENGTH_LONG).show();
                    pairFragment.code.requestFocus();
                    return;
                }
                return;
        }
    }
}
