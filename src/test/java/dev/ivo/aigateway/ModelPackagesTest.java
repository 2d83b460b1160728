/*
 * Tests model package loading, verification and scheduling on a core acquired directly through
 * CoreHolder. start copies the app files, raises emb and cls to 30 MB each and signs only cls. It
 * adds a "bad" package altered after hashing and writes requireSignature, the trusted publisher
 * and any extra settings into gateway.conf. The tests read which packages the scheduler holds, the
 * reasons in api.rejected, and the results and states of submitted runs; release drops the core
 * after each test.
 */
package dev.ivo.aigateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import dev.ivo.aigateway.runtime.RunResult;
import dev.ivo.aigateway.runtime.Timings;
import dev.ivo.aigateway.sched.ModelScheduler;
import dev.ivo.aigateway.trust.Ed25519;
import dev.ivo.aigateway.trust.TestKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelPackagesTest {

    final TestKey publisher = new TestKey();
    DeviceHost device;

    /** Signs manifest.json in place as a publisher does: the canonical JSON without "signature". */
    void sign(File dir) throws Exception {
        File manifest = new File(dir, "manifest.json");
        // The parsed doc has no signature yet and is written canonically for signing. The text
        // itself is patched rather than rewritten, so its other bytes stay as built.
        Map<String, Object> doc = Ed25519.parseObject(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        String sig = publisher.signB64(Ed25519.write(doc).getBytes(StandardCharsets.UTF_8));
        String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        // Replacing the final brace adds the signature object as the last field.
        Files.write(manifest.toPath(), text.replaceFirst("}$", ",\"signature\":{\"keyId\":\"" + publisher.id + "\",\"sig\":\"" + sig + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    GatewayCore start(boolean requireSignature) throws Exception {
        return start(requireSignature, "");
    }

    GatewayCore start(boolean requireSignature, String extraConf) throws Exception {
        File files = Fixtures.appFiles(Files.createTempDirectory("app").toFile(), Fixtures.freePort());
        File packages = new File(files, "packages");
        for (String id : new String[] {"emb", "cls"}) {
            File manifest = new File(packages, id + "/manifest.json");
            String m = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
            // memoryMB goes from 1 to 30 for both models, so the pair (60 MB) exceeds a 50 MB
            // budget.
            Files.write(manifest.toPath(), m.replace("\"memoryMB\":1", "\"memoryMB\":30").getBytes(StandardCharsets.UTF_8));
        }
        sign(new File(packages, "cls"));
        File bad = Fixtures.modelPackage(packages, "bad", "{\"kind\":\"embedding\",\"dim\":8}", 8, null);
        // Bytes appended after the package was built make the file differ from its recorded hash.
        Files.write(new File(bad, "m.tflite").toPath(), "# changed after hashing\n".getBytes(), StandardOpenOption.APPEND);
        File conf = new File(files, "gateway.conf");
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        // extraConf goes before the added keys, so it must begin with a comma.
        Files.write(conf.toPath(), text.replaceFirst("}$", extraConf + ",\"requireSignature\":" + requireSignature
                + ",\"trustedPublishers\":[{\"keyId\":\"" + publisher.id + "\",\"publicKey\":\"" + publisher.b64 + "\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        device = new DeviceHost().install(files);
        CoreHolder.acquire(device.app);
        GatewayCore core = CoreHolder.await(30_000);
        // If no core arrives, the failure message is CoreHolder.error().
        assertTrue(String.valueOf(CoreHolder.error()), core != null);
        return core;
    }

    @After
    public void release() {
        CoreHolder.release();
    }

    static Bitmap image(int seed) {
        Bitmap b = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff000000 | seed);
        return b;
    }

    @Test
    public void packagesLoadWithTheirVerdictsAndRunOnImages() throws Exception {
        GatewayCore core = start(false);
        // bad is refused for its hash; with signatures not required, both emb and cls load.
        assertEquals(List.of("cls", "emb"), core.scheduler.ids());
        assertTrue(core.api.rejected.get("bad").startsWith("sha256 mismatch"));

        ModelScheduler.Outcome emb = core.scheduler.submit("emb", image(0x336699), new Timings((byte) 0)).get();
        // The embedder returns 8 values of unit length (norm 1 within 1e-3).
        float[] vector = (float[]) emb.result.embedding;
        double norm = 0;
        for (float v : vector) norm += v * v;
        assertEquals(8, vector.length);
        assertEquals(1.0, norm, 1e-3);
        // The run used litert-cpu, and the first skipped backend recorded begins with npu.
        assertEquals("litert-cpu", emb.backend);
        assertTrue(String.valueOf(core.scheduler.status("emb").error), core.scheduler.runStats("emb").skipped.get(0).startsWith("npu"));

        ModelScheduler.Outcome cls = core.scheduler.submit("cls", image(0x112233), new Timings((byte) 0)).get();
        // The classifier gives two labels, the top one being cat, dog or bird.
        List<RunResult.Label> labels = (List<RunResult.Label>) cls.result.labels;
        assertEquals(2, labels.size());
        assertTrue(labels.get(0).label.matches("cat|dog|bird"));

        // A model file changed after it was verified, keeping its size and time (a damaged or
        // restored copy), is hashed again on the next start and refused.
        File model = new File(device.app.getFilesDir(), "packages/emb/m.tflite");
        long time = model.lastModified();
        byte[] bytes = Files.readAllBytes(model.toPath());
        // Flips the low bit of the last byte, so the size stays the same; the old modification
        // time is then restored.
        bytes[bytes.length - 1] ^= 1;
        Files.write(model.toPath(), bytes);
        assertTrue(model.setLastModified(time));
        CoreHolder.reload(device.app);
        core = CoreHolder.awaitReplaced(core, 30_000);
        // After the reload only cls remains, and emb is refused with a sha256 mismatch.
        assertEquals(List.of("cls"), core.scheduler.ids());
        assertTrue(core.api.rejected.get("emb").startsWith("sha256 mismatch"));
    }

    @Test
    public void withSignaturesRequiredAnUnsignedPackageIsRefused() throws Exception {
        GatewayCore core = start(true);
        assertEquals(List.of("cls"), core.scheduler.ids());
        // emb is unsigned, so with signatures required it is refused with this exact reason, while
        // the signed cls loads.
        assertEquals("unsigned package (signatures required)", core.api.rejected.get("emb"));
    }

    @Test
    public void underTheMemoryBudgetTheLeastRecentlyUsedModelIsUnloaded() throws Exception {
        GatewayCore core = start(false, ",\"memoryBudgetMB\":50");
        // get() waits for the run to finish, so the state checks follow a completed load.
        core.scheduler.submit("emb", image(1), new Timings((byte) 0)).get();
        assertEquals(ModelScheduler.STATE_LOADED, core.scheduler.status("emb").state);
        // Each needs 30 MB of the 50: loading the classifier unloads the embedder.
        core.scheduler.submit("cls", image(2), new Timings((byte) 0)).get();
        assertEquals(ModelScheduler.STATE_LOADED, core.scheduler.status("cls").state);
        // emb has been unloaded back to STATE_IDLE while cls stays loaded.
        assertEquals(ModelScheduler.STATE_IDLE, core.scheduler.status("emb").state);
    }
}
