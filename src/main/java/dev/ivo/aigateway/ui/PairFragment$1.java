package dev.ivo.aigateway.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.textfield.EndCompoundLayout;
import com.google.android.material.textfield.TextInputLayout;

/**
 * A text watcher shared by several views: kind 0 clears a {@link TextInputLayout}'s
 * error, kind 1 updates a {@link SearchView}'s buttons, any other kind forwards to
 * an {@link EndCompoundLayout}'s end icon delegate.
 */
public final class PairFragment$1 implements TextWatcher {

    /**
     * The real type of target must match classId: TextInputLayout for 0, SearchView for 1,
     * EndCompoundLayout otherwise. A mismatch fails with ClassCastException on the first edit.
     */
    public final /* synthetic */ byte classId;
    public final /* synthetic */ ViewGroup target;

    public /* synthetic */ PairFragment$1(ViewGroup viewGroup, byte b) {
        this.classId = b;
        this.target = viewGroup;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (this.classId) {
            case 0:
                break;
            case 1:
                break;
            default:
                ((EndCompoundLayout) this.target).getEndIconDelegate().beforeEditTextChanged();
                break;
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (this.classId) {
            case 0:
                break;
            case 1:
                SearchView searchView = (SearchView) this.target;
                // This stores the query and tests it for emptiness in one step.
                boolean empty = TextUtils.isEmpty(searchView.mUserQuery = searchView.mSearchSrcTextView.getText());
                searchView.updateSubmitButton(!empty);
                // 8 is View.GONE and 0 is View.VISIBLE. The voice button shows only when it is
                // enabled, the view is expanded and the query is empty, and the go button is
                // hidden then.
                int voiceVisibility = 8;
                if (searchView.mVoiceButtonEnabled && !searchView.mIconified && empty) {
                    searchView.mGoButton.setVisibility(8);
                    voiceVisibility = 0;
                }
                searchView.mVoiceButton.setVisibility(voiceVisibility);
                searchView.updateCloseButton();
                searchView.updateSubmitArea();
                s.toString();
                break;
            default:
                // The end icon delegate only hears about before and after changes.
                return;
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.classId) {
            case 0:
                ((TextInputLayout) this.target).setError(null);
                return;
            case 1:
                return;
            default:
                ((EndCompoundLayout) this.target).getEndIconDelegate().afterEditTextChanged();
                return;
        }
    }
}
