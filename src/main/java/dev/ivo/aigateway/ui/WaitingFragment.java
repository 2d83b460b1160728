/*
 * Fills the waiting screen from each UiState snapshot: render names the hub in the body text, sets
 * a status chip for whether the connection is up, and fills the device card with rows.
 * onViewCreated binds the three view fields that render writes to, so render depends on it having
 * run first. The reset button goes through onReset to a confirmation dialog.
 */
package dev.ivo.aigateway.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dev.ivo.aigateway.Helpers;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;

/**
 * The waiting screen: which hub this phone belongs to, whether it is connected,
 * and this device's details, with a reset button.
 */
public final class WaitingFragment extends BaseFragment {

    /**
     * Bound in onViewCreated and written on every render; null until the view has been created.
     */
    public View deviceCard;
    public TextView body;
    public TextView status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waiting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        body = view.findViewById(R.id.waiting_body);
        status = view.findViewById(R.id.waiting_status);
        deviceCard = view.findViewById(R.id.device_card);
        // The three fields above are assigned before the base class's setup runs.
        super.onViewCreated(view, savedInstanceState);

        ResultKt.card(deviceCard, R.drawable.ic_fingerprint, getString(R.string.waiting_this_device));

        View reset = view.findViewById(R.id.reset_button);
        reset.setOnClickListener(v -> onReset());
        ConfirmDialog.onReset(this);
        // Focus goes to reset only on first creation; when the fragment is recreated,
        // savedInstanceState is non-null and focus is left as restored.
        if (savedInstanceState == null) reset.requestFocus();
    }

    @Override
    public void render(UiState s) {
        // c is null when there is no live connection, so each use below checks it first.
        UiState.Connection c = s.connection;
        // Without a connection, the hub is named from the pairing.
        String hubLabel = c != null
                ? Helpers.hubLabel(requireContext(), c.hubName, c.hubHost)
                : Helpers.hubLabel(requireContext(), s.pairing.hubName, ResultKt.host(s.pairing.hub));
        body.setText(getString(R.string.waiting_body, hubLabel));

        // Connection states 1 and 2 count as connected.
        boolean connected = c != null
                && (c.state == 2 || c.state == 1);
        String text = connected
                ? getString(R.string.waiting_connected) : getString(R.string.waiting_connecting);
        // Tone 3 when connected and 2 while connecting; toneColors gives the chip background at
        // index 0 and the colour at index 1, which is used for both the text and the icon.
        int tone = connected ? 3 : 2;
        int icon = connected ? R.drawable.ic_hourglass_empty : R.drawable.ic_sync;
        int[] colors = ResultKt.toneColors(status, tone);
        status.setText(text);
        status.setTextColor(colors[1]);
        status.setBackgroundTintList(ColorStateList.valueOf(colors[0]));
        Drawable drawable = ContextCompat.getDrawable(status.getContext(), icon);
        if (drawable != null) {
            // mutate gives this drawable its own state, so the tint below does not change other
            // drawables loaded from the same resource.
            drawable = drawable.mutate();
            // An 18dp icon tinted like the text.
            int size = Math.round(status.getResources().getDisplayMetrics().density * 18.0F);
            drawable.setBounds(0, 0, size, size);
            drawable.setTint(colors[1]);
        }
        // If the drawable could not be loaded, this clears any start icon left from an earlier
        // render.
        status.setCompoundDrawablesRelative(drawable, null, null, null);
        status.setVisibility(View.VISIBLE);

        UiState.DeviceCard d = s.device;
        RowTable rows = new RowTable(deviceCard);
        // The node-name row gets null when there is no connection; the hub row also gets null when
        // the device card is missing.
        rows.add(c == null ? null : c.nodeName, getString(R.string.row_node_name));
        rows.add(c == null || d == null ? null : c.hubHost, getString(R.string.row_hub));
        rows.add(d.title, getString(R.string.card_device));
        rows.add(d.soc, getString(R.string.row_chip));
        rows.add(d.os, getString(R.string.row_system));
        rows.add(d.ram, getString(R.string.row_memory));
        rows.add(d.abi, getString(R.string.row_abi));
        rows.done();
    }

    /** Asks before the pairing is reset. */
    public void onReset() {
        ConfirmDialog.resetPairing(this);
    }

}
