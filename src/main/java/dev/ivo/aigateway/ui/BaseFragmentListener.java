/*
 * Serves a fragment both as its UiState observer and as its "confirm-reset" result receiver: state
 * changes go to render, and an accepted reset queues work on the IO executor.
 */
package dev.ivo.aigateway.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;

import dev.ivo.aigateway.DeferredTask;
import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.TargetTask;

public final class BaseFragmentListener
    implements Observer<UiState>,
        FragmentResultListener {
  public final BaseFragment fragment;

  public BaseFragmentListener(BaseFragment baseFragment) {
    this.fragment = baseFragment;
  }

  @Override
  public final void onChanged(UiState uiState) {
    if (uiState != null) {
      // render works on the fragment's views, so a state delivered while the fragment has no view
      // is dropped.
      if (fragment.getView() != null) {
        fragment.render(uiState);
      }
    }
  }

  /** Accepted in the "confirm-reset" dialog; the work runs on the IO executor. */
  @Override
  public final void onFragmentResult(String key, Bundle bundle) {
    View view = fragment.getView();
    // The key and bundle are ignored; the background task gets the application context, which
    // outlives the fragment.
    Context context = fragment.requireContext();
    TargetTask action =
        new TargetTask(
            view, (byte) 18);
    GatewayActions.IO.execute(
        new DeferredTask(
            context.getApplicationContext(),
            action,
            (byte) 11));
  }
}
