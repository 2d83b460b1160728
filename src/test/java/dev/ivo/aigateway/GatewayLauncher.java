package dev.ivo.aigateway;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in Robolectric the way Android does when the user opens it (the README's start
 * command): the app's files are copied from the folder named by -Dapp.files, MainActivity is
 * launched with the "start" extra (serving on), and the device plays its part (DeviceHost) until
 * the process is stopped. The gateway's status lines are printed as they change. Not a test: it
 * only runs when named (-Dtest=GatewayLauncher).
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayLauncher {

    @Test
    public void run() throws Exception {
        DeviceHost device = new DeviceHost();
        String files = System.getProperty("app.files");
        if (files != null && !files.isEmpty()) device.install(new File(files));
        System.out.println("app files from " + files + "; serving on 127.0.0.1 (stop with Ctrl-C)");
        Robolectric.buildActivity(MainActivity.class, new Intent(device.app, MainActivity.class).putExtra("start", true)).setup();
        String status = null, pairing = null;
        List<String> shown = List.of();
        while (true) {
            device.pump();
            // The log keeps its recent lines, dropping the oldest; the new ones follow the longest
            // run of them that ends the lines shown (a line can come again, so not its last match).
            List<String> lines = CoreHolder.log(device.app).recent();
            int from = Math.min(shown.size(), lines.size());
            while (from > 0 && !lines.subList(0, from).equals(shown.subList(shown.size() - from, shown.size()))) from--;
            for (String line : lines.subList(from, lines.size())) System.out.println("log: " + line);
            shown = lines;
            if (!GatewayService.status.equals(status)) System.out.println("status: " + (status = GatewayService.status));
            if (CoreHolder.status != null && !CoreHolder.status.equals(pairing)) System.out.println("pairing: " + (pairing = CoreHolder.status));
            Thread.sleep(200);
            // The device's clock runs, so work the app posts with a delay comes due.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
    }
}
