package dev.ivo.aigateway.ui;

import android.view.View;

import dev.ivo.aigateway.GatewayActions;
import dev.ivo.aigateway.GatewayActions$RefreshTask;

/**
 * classId picks the action: 0 and 1 both cancel pairing, 2 dismisses it, and any other
 * value posts work to the MarketRepository worker.
 */
public final class GatewayActionClickListener implements View.OnClickListener {
    public final byte classId;

    public GatewayActionClickListener(byte b) {
        this.classId = b;
    }

    @Override
    public final void onClick(View view) {
        switch (this.classId) {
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
