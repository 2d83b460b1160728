package dev.ivo.aigateway.ui;

import android.content.Context;
import android.content.DialogInterface;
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
public final /* synthetic */ class PairFragment$ButtonListener implements View.OnClickListener {
    public final /* synthetic */ byte classId;
    public final /* synthetic */ PairFragment fragment;

    public /* synthetic */ PairFragment$ButtonListener(PairFragment pairFragment, byte b) {
        this.classId = b;
        this.fragment = pairFragment;
    }

    @Override
    public final void onClick(View view) {
        byte b = this.classId;
        PairFragment pairFragment = this.fragment;
        switch (b) {
            case 0:
                // 0 is PackageManager.PERMISSION_GRANTED.
                if (pairFragment.requireContext().checkSelfPermission("android.permission.CAMERA") == 0) {
                    pairFragment.scan();
                    return;
                }
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(pairFragment.requireContext(), 0);
                materialAlertDialogBuilder.setIcon(R.drawable.ic_qr_code_scanner);
                materialAlertDialogBuilder.setTitle(R.string.camera_rationale_title);
                materialAlertDialogBuilder.setMessage(R.string.camera_rationale_body);
                materialAlertDialogBuilder.setPositiveButton(R.string.camera_rationale_allow, (DialogInterface.OnClickListener) new PairFragment$AllowCameraListener(pairFragment, (byte) 0));
                materialAlertDialogBuilder.setNegativeButton(R.string.action_cancel, (DialogInterface.OnClickListener) null);
                materialAlertDialogBuilder.create().show();
                return;
            case 1:
                pairFragment.submit();
                return;
            case 2:
                DiscoveredHub discoveredHub = pairFragment.chosen;
                // The discovered hub is used only while the URL field still equals its pair URL.
                if (!(discoveredHub != null && discoveredHub.pairUrl().equals(PairFragment.text(pairFragment.hub)))) {
                    discoveredHub = null;
                }
                try {
                    if (discoveredHub != null) {
                        // This path pairs without a code and starts the device-code flow.
                        GatewayActions.pairWithDiscovered(pairFragment.requireContext(), discoveredHub, null);
                    } else {
                        GatewayActions.pair(pairFragment.requireContext().getApplicationContext(), PairingPayload.of(PairFragment.text(pairFragment.hub), null, true), 1);
                    }
                    return;
                } catch (IllegalArgumentException e) {
                    pairFragment.showInputError(e.getMessage());
                    return;
                }
            default:
                // This branch assumes the layout has a find button.
                pairFragment.findButton.setEnabled(false);
                // -1 is Snackbar.LENGTH_SHORT.
                Snackbar.make(pairFragment.requireView(), (int) R.string.pair_find_searching, -1).show();
                Handler handler = new Handler(Looper.getMainLooper());
                Context context = pairFragment.requireContext();
                new NsdHubDiscovery(context, CoreHolder.log(context)).browse(new ResultConsumer(pairFragment, handler, (byte) 1));
                return;
        }
    }
}
