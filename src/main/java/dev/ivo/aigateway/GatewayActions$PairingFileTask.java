package dev.ivo.aigateway;

import android.content.Context;

import dev.ivo.aigateway.pair.PairingPayload;
import dev.ivo.aigateway.ui.Prompt;

import java.io.File;


/** Checks the pairing files: a headless gateway provisions itself, otherwise the
 *  reset and pairing-request files are queued as prompts for the owner. */
public final class GatewayActions$PairingFileTask implements Runnable {
    public final Context context;
    /**
     * Whether to read the pairing-request file.
     */
    public final boolean readRequest;
    public final File file;
    /**
     * Whether to look for the pairing-reset file.
     */
    public final boolean checkReset;

    public GatewayActions$PairingFileTask(Context context, boolean readRequest, File file, boolean checkReset) {
        this.context = context;
        this.readRequest = readRequest;
        this.file = file;
        this.checkReset = checkReset;
    }

    /**
     * A headless gateway never prompts. It provisions itself and ignores both files.
     */
    @Override public void run() {
        Context app = context;
        boolean ask = readRequest, act = checkReset;
        File dir = file;
        PairingPayload request = null;
        try {
            if (CoreHolder.headless(app, null)) CoreHolder.provisionHeadless(app);
            else {
                if (ask) {
                    try {
                        // A refused request is reported and dropped, and the reset check still
                        // runs.
                        request = Helpers.takeRequest(dir);
                    } catch (Exception e) {
                        CoreHolder.failed(app, "pairing-request.json refused: " + e.getMessage());
                    }
                }
                // A reset prompt takes the place of the pairing request.
                if (act && Helpers.takeReset(dir))
                    GatewayActions.enqueue(new Prompt(GatewayActions.IDS.incrementAndGet(), 2, 2,
                            request != null ? request.hub : null, null, null, false, null, null, request));
                else if (request != null)
                    GatewayActions.confirmPairing(request, 3);
            }
        } finally {
            // Lets the next file check run.
            GatewayActions.fileAsked = false;
        }
    }
}
