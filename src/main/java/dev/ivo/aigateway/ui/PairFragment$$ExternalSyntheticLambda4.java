package dev.ivo.aigateway.ui;

import android.view.View;

import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.GatewayActions$RefreshTask;

/**
 * switching_field picks the action: 0 and 1 both cancel pairing, 2 dismisses it, and any other
 * value posts work to the MarketRepository worker.
 */
public final /* synthetic */ class PairFragment$$ExternalSyntheticLambda4 implements View.OnClickListener {
    public final /* synthetic */ byte switching_field;

    public /* synthetic */ PairFragment$$ExternalSyntheticLambda4(byte b) {
        this.switching_field = b;
    }

    @Override
    public final void onClick(View view) {
        switch (this.switching_field) {
            case 0:
                GatewayActions.cancelPairing();
                return;
            case 1:
                GatewayActions.cancelPairing();
                return;
            case 2:
                GatewayActions.dismissPairing();
                return;
            default:
                MarketRepository repository = MarketRepository.get();
                repository.worker.post(new GatewayActions$RefreshTask(repository, true, (byte) 4));
                return;
        }
    }
}
