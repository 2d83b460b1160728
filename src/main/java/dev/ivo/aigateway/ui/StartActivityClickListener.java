package dev.ivo.aigateway.ui;

import android.content.Intent;
import android.view.View;

// Click listener that starts the given intent from a HomeFragment (0) or a LicencesFragment.
public final class StartActivityClickListener implements View.OnClickListener {
    public final /* synthetic */ byte classId;
    public final /* synthetic */ BaseFragment fragment;
    public final /* synthetic */ Intent intent;

    public /* synthetic */ StartActivityClickListener(BaseFragment baseFragment, Intent intent, byte b) {
        this.classId = b;
        this.fragment = baseFragment;
        this.intent = intent;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Byte 0 casts the fragment to HomeFragment and any other value casts it to
        // LicencesFragment, so a mismatched pair throws ClassCastException on click.
        switch (this.classId) {
            case 0:
                ((HomeFragment) this.fragment).startActivity(this.intent);
                return;
            default:
                ((LicencesFragment) this.fragment).startActivity(this.intent);
                return;
        }
    }
}
