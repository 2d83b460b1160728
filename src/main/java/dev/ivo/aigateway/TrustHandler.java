package dev.ivo.aigateway;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Applies the hub's signed trust updates to gateway.conf and restarts the core when the trusted set changed. */
public final class TrustHandler {
    public final Context app;

    public TrustHandler(Context app) {
        this.app = app;
    }

    public void handle(String body) {
        GatewayLog log = CoreHolder.log(app);
        try {
            String existing = CoreHolder.readConf(app);
            // The fourth argument is what the new text is validated with as the pairing token.
            String token = CoreHolder.vault(app).get();
            GatewayLog outcome = ResultKt.apply(existing, body, System.currentTimeMillis(), token == null ? "" : token);
            for (String message : outcome.messages()) log.line("trust: " + message);
            String text = outcome.text();
            if (text == null) return;
            write(CoreHolder.confFile(app), text);
            CoreHolder.reload(app);
        } catch (Exception e) {
            log.line("trust: update not applied: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    /** Writes {@code text} next to {@code file}, then renames it over the file. */
    public static void write(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
