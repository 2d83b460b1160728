package dev.ivo.aigateway.ui;

import android.content.Intent;
import android.view.View;

// Click listener that starts the given intent from a HomeFragment (0) or a LicencesFragment.
public final class HomeFragment$$ExternalSyntheticLambda9 implements View.OnClickListener {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ BaseFragment f$0;
    public final /* synthetic */ Intent f$1;

    public /* synthetic */ HomeFragment$$ExternalSyntheticLambda9(BaseFragment baseFragment, Intent intent, byte b) {
        this.$r8$classId = b;
        this.f$0 = baseFragment;
        this.f$1 = intent;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Byte 0 casts the fragment to HomeFragment and any other value casts it to
        // LicencesFragment, so a mismatched pair throws ClassCastException on click.
        switch (this.$r8$classId) {
            case 0:
                ((HomeFragment) this.f$0).startActivity(this.f$1);
                return;
            default:
                ((LicencesFragment) this.f$0).startActivity(this.f$1);
                return;
        }
    }
}
