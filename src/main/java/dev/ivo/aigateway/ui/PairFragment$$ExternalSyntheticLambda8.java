package dev.ivo.aigateway.ui;

import android.content.DialogInterface;

/**
 * f$0 must match switching_field. Kind 0 needs a PairFragment, and the button asks for the camera.
 */
public final /* synthetic */ class PairFragment$$ExternalSyntheticLambda8 implements DialogInterface.OnClickListener {
    public final /* synthetic */ byte switching_field;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ PairFragment$$ExternalSyntheticLambda8(Object obj, byte b) {
        this.switching_field = b;
        this.f$0 = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        byte b = this.switching_field;
        Object obj = this.f$0;
        switch (b) {
            case 0:
                ((PairFragment) obj).cameraPermission.launch("android.permission.CAMERA");
                return;
        }
    }
}
