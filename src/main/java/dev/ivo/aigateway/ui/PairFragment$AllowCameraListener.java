package dev.ivo.aigateway.ui;

import android.content.DialogInterface;

/**
 * target must match classId. Kind 0 needs a PairFragment, and the button asks for the camera.
 */
public final /* synthetic */ class PairFragment$AllowCameraListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ byte classId;
    public final /* synthetic */ Object target;

    public /* synthetic */ PairFragment$AllowCameraListener(Object obj, byte b) {
        this.classId = b;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        byte b = this.classId;
        Object obj = this.target;
        switch (b) {
            case 0:
                ((PairFragment) obj).cameraPermission.launch("android.permission.CAMERA");
                return;
        }
    }
}
