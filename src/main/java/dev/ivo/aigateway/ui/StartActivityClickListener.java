/*
 * Routes a click to startActivity on the stored fragment, with classId choosing which fragment
 * subclass the fragment is cast to before the call.
 */
package dev.ivo.aigateway.ui;

import android.content.Intent;
import android.view.View;

// Click listener that starts the given intent from a HomeFragment (0) or a LicencesFragment.
public final class StartActivityClickListener implements View.OnClickListener {
    /**
     * Must agree with the fragment's actual class, because onClick casts by this value alone.
     */
    public final byte classId;
    public final BaseFragment fragment;
    public final Intent intent;

    public StartActivityClickListener(BaseFragment fragment, Intent intent, byte classId) {
        this.classId = classId;
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                ((HomeFragment) this.fragment).startActivity(this.intent);
                return;
            // Any classId other than 0 lands here, so a fragment that is not a LicencesFragment
            // throws ClassCastException on click.
            default:
                ((LicencesFragment) this.fragment).startActivity(this.intent);
                return;
        }
    }
}
