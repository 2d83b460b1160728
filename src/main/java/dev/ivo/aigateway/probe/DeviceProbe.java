/*
 * Gathers a device profile once per process on a low-priority background thread. The thread reads
 * CPU clusters from /proc/cpuinfo and cpufreq, and thermal zones from /sys/class/thermal. It then
 * benchmarks each backend that ResultKt.list returns on the reference models copied from assets.
 * Finally ResultKt.compute takes the JSON, and the result is stored in ResultKt.latest. Failures
 * are logged and leave latest unchanged.
 */
package dev.ivo.aigateway.probe;

import android.content.Context;

import dev.ivo.aigateway.CoreHolder;
import dev.ivo.aigateway.ResultKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device probe: the CPU clusters (/proc/cpuinfo and cpufreq), the thermal zones, the
 * benchmark of each backend on the reference models, and the usable runtimes. It runs once per
 * process; the result goes to {@code latest}, which the next hello carries as "probe".
 */
public final class DeviceProbe {
    /**
     * The names copied by referenceModels; ProbeBench.run opens these same file names in the
     * returned folder.
     */
    public static final String[] REF_MODELS = {
            "aigw-ref-cnn-v1.tflite", "aigw-ref-matmul-fp32-v1.tflite", "aigw-ref-matmul-int8-v1.tflite"};
    /**
     * Flags the first start for the process; it is never reset.
     */
    static final AtomicBoolean started = new AtomicBoolean();

    /** Starts the probe on its own thread, the first time only. */
    public static void start(Context context) {
        // compareAndSet lets only one caller start the thread. A failed probe is not retried in
        // this process.
        if (!started.compareAndSet(false, true)) return;
        Thread thread = new Thread(() -> {
            try {
                // latest is set only when the whole probe succeeds.
                ResultKt.latest = probe(context);
                CoreHolder.log(context).line("device probe done");
            } catch (Throwable t) {
                CoreHolder.log(context).line("device probe failed: " + ProbeBench.describe(t));
            }
        }, "device-probe");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static JSONObject probe(Context context) throws JSONException, IOException {
        JSONObject info = new JSONObject()
                .put("cpu", cpu(new File("/proc/cpuinfo"), new File("/sys/devices/system/cpu")))
                .put("thermalZones", thermalZones(new File("/sys/class/thermal")));
        ArrayList<ProbeBench$Backend> backends = new ArrayList<>();
        // The backend list is sized by the processor count the runtime reports.
        for (Object backend : ResultKt.list(context, Runtime.getRuntime().availableProcessors())) {
            backends.add((ProbeBench$Backend) backend);
        }
        JSONObject bench = new ProbeBench((byte) 0).run(backends, referenceModels(context));
        ResultKt.compute(info.put("bench", bench), bench.optJSONArray("runtimes"));
        return info;
    }

    /** The cores grouped into clusters of one model and clock, fastest first, and the ISA features all cores have. */
    public static JSONObject cpu(File cpuinfo, File cpuDir) throws JSONException, IOException {
        // Keyed by model and clock, so equal cores share one cluster.
        LinkedHashMap<String, CpuInfo$Cluster> clusters = new LinkedHashMap<>();
        HashSet<String> common = null;
        int cores = 0;
        // Blank lines separate the blocks of /proc/cpuinfo, one per processor entry plus any
        // summary blocks.
        for (String block : read(cpuinfo).split("\n\\s*\n")) {
            CpuInfo$Core core = new CpuInfo$Core();
            String modelName = null;
            for (String line : block.split("\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("processor")) core.proc = Integer.parseInt(value);
                else if (key.equals("CPU implementer")) core.implementer = value.toLowerCase();
                else if (key.equals("CPU part")) core.part = value.toLowerCase();
                else if (key.equals("Features") || key.equals("flags")) core.features = new HashSet<>(Arrays.asList(value.split("\\s+")));
                else if (key.equals("model name")) modelName = value;
            }
            // A block with no features, implementer or model name is not a core and is not
            // counted.
            if (core.features == null && core.implementer == null && modelName == null) continue;
            cores++;
            try {
                // cpuinfo_max_freq is in kHz, so 2841600 becomes 2841 MHz. A core whose file is
                // unreadable or not a number gets 0.
                core.maxMHz = Integer.parseInt(read(new File(cpuDir, "cpu" + core.proc + "/cpufreq/cpuinfo_max_freq")).trim()) / 1000;
            } catch (IOException | NumberFormatException e) {
                core.maxMHz = 0;
            }
            // A core with an implementer is named by CpuInfo.name; otherwise it takes the model
            // name field, else an empty string.
            String model = core.implementer != null
                    ? CpuInfo.name(core.implementer, core.part == null ? "" : core.part)
                    : modelName == null ? "" : modelName;
            // A key such as "X@2841" creates its cluster on first sight, and each core adds one
            // thread to it.
            clusters.computeIfAbsent(model + "@" + core.maxMHz, new CpuInfo$ClusterFactory(model, core)).threads++;
            HashSet<String> features = core.features == null ? new HashSet<>() : core.features;
            // The first core seeds the common set; each later core narrows it to shared features.
            if (common == null) common = new HashSet<>(features); else common.retainAll(features);
        }
        ArrayList<CpuInfo$Cluster> sorted = new ArrayList<>(clusters.values());
        sorted.sort(new SortOrder((byte) 0));
        JSONArray list = new JSONArray();
        for (CpuInfo$Cluster c : sorted) {
            list.put(new JSONObject().put("model", c.model).put("maxMHz", c.maxMHz).put("threads", c.threads));
        }
        JSONArray isa = new JSONArray();
        // Each ARM_ISA row has the reported name first and feature flags after it. The name is
        // listed when any one of those flags is shared by every core.
        for (String[] feature : CpuInfo.ARM_ISA) {
            // When no core block was found, common stays null and the list is empty.
            for (int i = 1; common != null && i < feature.length; i++) {
                if (common.contains(feature[i])) {
                    isa.put(feature[0]);
                    break;
                }
            }
        }
        return new JSONObject().put("cores", cores).put("clusters", list).put("isa", isa);
    }

    /** Each thermal_zone* with its type and temperature in °C, where they can be read. */
    public static JSONArray thermalZones(File dir) throws JSONException {
        JSONArray zones = new JSONArray();
        // listFiles returns null when the directory is missing or unreadable, which gives an empty
        // list.
        File[] found = dir.listFiles(new DeviceProbe$ThermalZoneFilter());
        if (found == null) return zones;
        // Sorting by path is lexicographic, so thermal_zone10 comes before thermal_zone2.
        Arrays.sort(found);
        for (File zone : found) {
            JSONObject z = new JSONObject().put("zone", zone.getName());
            // The type is read first and kept even if the temperature then fails. The temperature
            // is in millidegrees, so 45000 becomes 45.0.
            try {
                z.put("type", read(new File(zone, "type")).trim());
                z.put("tempC", Long.parseLong(read(new File(zone, "temp")).trim()) / 1000.0);
            } catch (IOException | NumberFormatException e) {
                // What could be read stays.
            }
            zones.put(z);
        }
        return zones;
    }

    /** The reference models, copied once from the app's assets to a folder the backends can open. */
    public static File referenceModels(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "probe");
        dir.mkdirs();
        for (String name : REF_MODELS) {
            File file = new File(dir, name);
            // A file already present is kept. Copying to a .part file and then moving it means a
            // partial copy never takes the final name; the next run overwrites a leftover .part.
            if (file.isFile()) continue;
            try (InputStream in = context.getAssets().open("probe/" + name)) {
                File part = new File(dir, name + ".part");
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    /**
     * Reads the whole file as UTF-8; a missing file throws IOException.
     */
    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
