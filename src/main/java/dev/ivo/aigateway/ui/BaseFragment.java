package dev.ivo.aigateway.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;

import dev.ivo.aigateway.GatewayCore$$ExternalSyntheticLambda16;
import dev.ivo.aigateway.R;
import dev.ivo.aigateway.ResultKt;

/** Common base: owns the UiState subscription + a pull-to-refresh default. Each tab overrides render(). */
public abstract class BaseFragment extends Fragment {

  /**
   * Window insets are handled here once for every fragment, on top of the toolbar's (or, without
   * a toolbar, the content's) top padding and the content's bottom padding. Both ids are optional.
   */
  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
    // Only layouts that set no background of their own get the surface colour.
    if (view.getBackground() == null) {
      view.setBackgroundColor(MaterialColors.getColor(view, R.attr.colorSurface));
    }
    View toolbar = view.findViewById(R.id.toolbar);
    View content = view.findViewById(R.id.content);
    View insetTarget = toolbar != null ? toolbar : content;
    // Base paddings are read once, before any insets arrive, and passed to the listener as
    // starting values; a missing view counts as zero.
    int top = insetTarget == null ? 0 : insetTarget.getPaddingTop();
    int bottom = content == null ? 0 : content.getPaddingBottom();
    int left = view.getPaddingLeft(), right = view.getPaddingRight();
    ViewCompat.setOnApplyWindowInsetsListener(
        view,
        new RootInsetListener(left, right, insetTarget, top, content, bottom));
    // Asks for a fresh inset dispatch so the new listener runs even if insets were already
    // delivered to this view.
    ViewCompat.requestApplyInsets(view);
    if (toolbar instanceof MaterialToolbar tb && tb.getNavigationIcon() != null) {
      tb.setNavigationOnClickListener(new BaseFragmentClickListener(this, (byte) 0));
    }

    // Tied to the view lifecycle, so updates stop when the view is destroyed while the fragment
    // itself lives on.
    GatewayMonitor.get().observe(getViewLifecycleOwner(), new BaseFragmentListener(this));
    SwipeRefreshLayout refresh = view.findViewById(R.id.refresh);
    if (refresh != null) {
      // On TV the gesture is always off, whatever pullToRefresh() returns.
      boolean enabled = !tv() && pullToRefresh();
      refresh.setEnabled(enabled);
      if (enabled) {
        refresh.setColorSchemeColors(MaterialColors.getColor(view, R.attr.colorPrimary));
        refresh.setOnRefreshListener(new GatewayCore$$ExternalSyntheticLambda16(this, refresh));
      }
    }
  }

  /** Stop the pull-to-refresh indicator. A no-op where the tab has no pull-to-refresh. */
  public final void refreshDone() {
    // Also a no-op once the view is gone.
    SwipeRefreshLayout refresh =
        getView() == null ? null : getView().findViewById(R.id.refresh);
    if (refresh != null) refresh.setRefreshing(false);
  }

  /** Pull-to-refresh is a phone gesture; Home is the only tab that enables it  */
  public boolean pullToRefresh() {
    return this instanceof HomeFragment;
  }

  /**
   * Throws if the fragment is not attached to a context.
   */
  public final boolean tv() {
    return ResultKt.isTv(requireContext());
  }

  public abstract void render(@NonNull UiState s);
}
