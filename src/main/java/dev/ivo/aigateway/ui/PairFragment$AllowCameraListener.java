package dev.ivo.aigateway.ui;

import android.content.DialogInterface;

/**
 * target must match classId. Kind 0 needs a PairFragment, and the button asks for the camera.
 */
public final class PairFragment$AllowCameraListener implements DialogInterface.OnClickListener {
    public final byte classId;
    public final Object target;

    public PairFragment$AllowCameraListener(Object target, byte classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.classId) {
            case 0:
                ((PairFragment) this.target).cameraPermission.launch("android.permission.CAMERA");
                return;
        }
    }
}
