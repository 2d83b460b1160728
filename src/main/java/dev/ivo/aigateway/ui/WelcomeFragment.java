/*
 * Shows the unpaired start screen, which has a static list of feature rows and a pair button.
 * onPair first dismisses any pending pairing and then pushes the pairing screen onto MainActivity.
 */
package dev.ivo.aigateway.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.MainActivity;
import dev.ivo.aigateway.R;

/**
 * The screen before a phone is paired: what the app does, and a button to pair.
 */
public final class WelcomeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each call appends one row, so the three features appear in this order.
        ViewGroup features = view.findViewById(R.id.features);
        feature(features, R.drawable.ic_neurology, R.string.welcome_feature_run_title,
                R.string.welcome_feature_run_body);
        feature(features, R.drawable.ic_privacy_tip, R.string.welcome_feature_privacy_title,
                R.string.welcome_feature_privacy_body);
        feature(features, R.drawable.ic_verified_user, R.string.welcome_feature_signed_title,
                R.string.welcome_feature_signed_body);
        View pair = view.findViewById(R.id.pair_button);
        pair.setOnClickListener(v -> onPair());
        // Pair is focused only on first creation, not when the fragment is recreated from saved
        // state.
        if (savedInstanceState == null) pair.requestFocus();
    }

    /**
     * Nothing on this screen depends on the snapshot, so render leaves the views unchanged.
     */
    @Override
    public void render(UiState state) {
    }

    /** Any pending pairing is dismissed before the pairing screen is pushed. */
    public void onPair() {
        // The cast requires the host activity to be MainActivity; "pair" is the tag the pairing
        // screen is pushed under.
        GatewayActions.dismissPairing();
        ((MainActivity) requireActivity()).push(new PairFragment(), "pair");
    }

    /**
     * icon, title and body are resource ids, for a drawable and two strings.
     */
    public static void feature(ViewGroup parent, int icon, int title, int body) {
        // The row is inflated against parent without attaching, which gives it parent's layout
        // params; addView then attaches it at the end.
        View row = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_feature, parent, false);
        ((ImageView) row.findViewById(R.id.feature_icon)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.feature_title)).setText(title);
        ((TextView) row.findViewById(R.id.feature_body)).setText(body);
        parent.addView(row);
    }
}
