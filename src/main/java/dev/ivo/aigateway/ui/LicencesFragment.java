/*
 * Builds a fixed licences screen: an intro card, then one card for each entry of a string array.
 * Each entry is split on "|" into a name, a body and an optional URL. A row with a URL opens it
 * when some activity can handle the VIEW intent, and render does nothing because nothing on the
 * screen depends on UiState.
 */
package dev.ivo.aigateway.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.MaterialToolbar;

import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;

public final class LicencesFragment extends BaseFragment {

    @Override
    public final View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_screen, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        LinearLayout content = view.findViewById(R.id.content);
        LayoutInflater inflater = LayoutInflater.from(requireContext());

        View text = inflater.inflate(R.layout.card_rows, content, false);
        ResultKt.card(text, R.drawable.ic_description, getString(R.string.licences_title));
        ResultKt.cardBody(text, getString(R.string.licences_intro, getString(R.string.brand_name)));
        new RowTable(text).done();
        content.addView(text);

        for (String entry : getResources().getStringArray(R.array.licences)) {
            String[] part = entry.split("\\|");
            View row = inflater.inflate(R.layout.card_rows, content, false);
            ResultKt.card(row, R.drawable.ic_deployed_code, part[0]);
            // When a URL is present it is added under the body text.
            ResultKt.cardBody(row, part[1] + (part.length > 2 ? "\n" + part[2] : ""));
            new RowTable(row).done();
            if (part.length > 2) {
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(part[2]));
                // The row is made clickable only when some activity resolves the intent, so a
                // click never starts an intent that nothing can handle.
                if (web.resolveActivity(requireContext().getPackageManager()) != null) {
                    row.setClickable(true);
                    row.setFocusable(true);
                    row.setOnClickListener(v -> startActivity(web));
                } else if (tv()) {
                    // Without a browser the row still takes focus on a TV, so the
                    // remote can reach it.
                    row.setFocusable(true);
                }
                ResultKt.focusable(row);
            }
            content.addView(row);
        }
        // Called after all cards have been added to the content.
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.licences_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> goBack());
    }

    /**
     * Left empty because the screen shows only resources and no state.
     */
    @Override
    public final void render(@NonNull UiState state) {
    }

    /** Back through the activity's back dispatcher, like the system back. */
    public void goBack() {
        // Going through the dispatcher lets callbacks that other fragments register handle this
        // press, as they would a system back.
        requireActivity().getOnBackPressedDispatcher().onBackPressed();
    }
}
