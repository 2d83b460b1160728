/*
 * Routes clicks from several screens through one listener class: the byte id given at construction
 * picks the action, and the held target is cast to the screen type that id expects. Ids 0, 5 and 6
 * forward the click to the activity's back dispatcher, 4 starts pairing with the last known hub, 7
 * opens the reset confirmation, and any other id pushes the pairing screen.
 */
package dev.ivo.aigateway.ui;

import android.content.Context;
import android.view.View;

import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.MainActivity;
import dev.ivo.aigateway.pair.PairingPayload;

public final class BaseFragmentClickListener implements View.OnClickListener {
  /**
   * Selects the branch in onClick; a target of the wrong type for its id fails with a
   * ClassCastException when clicked.
   */
  public final byte classId;
  public final Object target;

  public BaseFragmentClickListener(Object obj, byte b) {
    this.classId = b;
    this.target = obj;
  }

  @Override
  public final void onClick(View view) {
    switch (this.classId) {
      case 0:
        BaseFragment baseFragment = (BaseFragment) target;
        ((MainActivity) baseFragment.requireActivity())
            .getOnBackPressedDispatcher()
            .onBackPressed();
        break;
      case 4:
        DeviceCodeFragment deviceCodeFragment = (DeviceCodeFragment) target;
        // While no hub is known the click does nothing.
        if (deviceCodeFragment.last.hub != null) {
          Context context =
              deviceCodeFragment.requireContext().getApplicationContext();
          String hub = deviceCodeFragment.last.hub;
          GatewayActions.pair(context, PairingPayload.of(hub, null, true), 1);
        }
        break;
      case 5:
        ((MainActivity) ((LicencesFragment) target)
                .requireActivity())
            .getOnBackPressedDispatcher()
            .onBackPressed();
        break;
      case 6:
        ModelDetailFragment modelDetailFragment = (ModelDetailFragment) target;
        ((MainActivity) modelDetailFragment.requireActivity())
            .getOnBackPressedDispatcher()
            .onBackPressed();
        break;
      case 7:
        ConfirmDialog.resetPairing((WaitingFragment) target);
        break;
      default:
        WelcomeFragment welcomeFragment = (WelcomeFragment) target;
        MainActivity mainActivity =
            (MainActivity) welcomeFragment.requireActivity();
        // Runs before the pairing screen is pushed under the tag "pair".
        GatewayActions.dismissPairing();
        mainActivity.push(
            new PairFragment(),
            "pair");
        break;
    }
  }
}
