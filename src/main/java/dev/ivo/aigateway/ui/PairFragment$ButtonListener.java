/*
 * Routes clicks on the pair screen through a single listener, acting entirely on the shared
 * PairFragment. It reads the fragment's hub text field and chosen discovered hub, and calls its
 * scan, submit and showInputError. Scanning goes ahead only with camera permission; otherwise a
 * rationale dialog's Allow button starts the permission request. The device-code branch starts
 * pairing through GatewayActions. The find branch starts an NSD browse whose results go to a
 * ResultConsumer.
 */
package dev.ivo.aigateway.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.NsdHubDiscovery;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.pair.DiscoveredHub;
import dev.ivo.aigateway.pair.PairingPayload;

/**
 * One click listener serves four buttons, chosen by classId: 0 the scan card, 1 pair, 2
 * device code, and any other value find hub. Each branch does what the matching listener in
 * PairFragment does.
 */
public final class PairFragment$ButtonListener implements View.OnClickListener {
    /**
     * Set once at construction; every value other than 0, 1 and 2 falls to the find-hub branch.
     */
    public final byte classId;
    public final PairFragment fragment;

    public PairFragment$ButtonListener(PairFragment pairFragment, byte b) {
        this.classId = b;
        this.fragment = pairFragment;
    }

    @Override
    public final void onClick(View view) {
        PairFragment pairFragment = this.fragment;
        switch (this.classId) {
            case 0:
                // With the permission already granted the scan opens at once; otherwise nothing is
                // requested until the user taps Allow in the dialog below.
                if (pairFragment.requireContext().checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    pairFragment.scan();
                    return;
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(pairFragment.requireContext(), 0);
                materialAlertDialogBuilder.setIcon(R.drawable.ic_qr_code_scanner);
                materialAlertDialogBuilder.setTitle(R.string.camera_rationale_title);
                materialAlertDialogBuilder.setMessage(R.string.camera_rationale_body);
                // AllowCameraListener kind 0 casts its target to PairFragment to launch the camera
                // permission request, so the fragment must be what is passed here.
                materialAlertDialogBuilder.setPositiveButton(R.string.camera_rationale_allow, new PairFragment$AllowCameraListener(pairFragment, (byte) 0));
                materialAlertDialogBuilder.setNegativeButton(R.string.action_cancel, null);
                materialAlertDialogBuilder.create().show();
                return;
            case 1:
                pairFragment.submit();
                return;
            case 2:
                DiscoveredHub discoveredHub = pairFragment.chosen;
                // The discovered hub is used only while the URL field still equals its pair URL.
                if (!(discoveredHub != null && discoveredHub.pairUrl().equals(PairFragment.text(pairFragment.hub)))) {
                    // A hub chosen earlier is dropped once the user has edited the URL field.
                    discoveredHub = null;
                }
                try {
                    if (discoveredHub != null) {
                        // This path pairs without a code and starts the device-code flow.
                        GatewayActions.pairWithDiscovered(pairFragment.requireContext(), discoveredHub, null);
                    } else {
                        // Otherwise the payload is built from the typed URL text, using the
                        // application context rather than the fragment's.
                        GatewayActions.pair(pairFragment.requireContext().getApplicationContext(), PairingPayload.of(PairFragment.text(pairFragment.hub), null, true), 1);
                    }
                    return;
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from either pairing path becomes an error on the
                    // input field instead of ending the click with an exception.
                    pairFragment.showInputError(e.getMessage());
                    return;
                }
            default:
                // This branch assumes the layout has a find button.
                pairFragment.findButton.setEnabled(false);
                Snackbar.make(pairFragment.requireView(), R.string.pair_find_searching, Snackbar.LENGTH_SHORT).show();
                Handler handler = new Handler(Looper.getMainLooper());
                Context context = pairFragment.requireContext();
                // Each search creates a new NsdHubDiscovery; results go to ResultConsumer kind 1
                // together with the fragment and a main-looper handler.
                new NsdHubDiscovery(context, CoreHolder.log(context)).browse(new ResultConsumer(pairFragment, handler, (byte) 1));
                return;
        }
    }
}
