/*
 * Lookups join the implementer and part codes with a slash to key the part table. The vendor table
 * is used only when that exact pair is missing. The feature table is plain data for callers to
 * match against cpuinfo flags.
 */
package dev.ivo.aigateway.probe;

import java.util.HashMap;

/**
 * Tables for naming ARM cores from their MIDR implementer and part codes.
 */
public abstract class CpuInfo {
    /** Core model from the MIDR codes; unknown parts fall back to the
     *  vendor name (or raw implementer code) plus the raw part code. */
    public static String name(String implementer, String part) {
        // Example: "0x41" and "0xd05" form the key "0x41/0xd05", which gives "Cortex-A55".
        String model = PARTS.get(implementer + "/" + part);
        if (model != null) return model;
        // Two empty codes give an empty name instead of a label built from empty codes.
        if (implementer.isEmpty() && part.isEmpty()) return "";
        String vendor = VENDORS.get(implementer);
        // Example: "0x41" with an unlisted "0xfff" gives "ARM part 0xfff"; an unlisted implementer
        // "0x99" gives "implementer 0x99 part 0xfff".
        return (vendor != null ? vendor : "implementer " + implementer)
                + " part " + part;
    }

    /**
     * Keys use lowercase hex with a 0x prefix, so the caller's codes must match that spelling
     * exactly or the lookup falls back.
     */
    public static final HashMap<String, String> PARTS = new HashMap<>();
    public static final HashMap<String, String> VENDORS = new HashMap<>();

    static {
        // The maps are filled once, here. Their fields come earlier in the text, so they are
        // already created when this block runs. A duplicate key would keep the last entry.
        for (String[] p : new String[][]{
                {"0x41/0xd03", "Cortex-A53"}, {"0x41/0xd04", "Cortex-A35"},
                {"0x41/0xd05", "Cortex-A55"}, {"0x41/0xd07", "Cortex-A57"},
                {"0x41/0xd08", "Cortex-A72"}, {"0x41/0xd09", "Cortex-A73"},
                {"0x41/0xd0a", "Cortex-A75"}, {"0x41/0xd0b", "Cortex-A76"},
                {"0x41/0xd0c", "Neoverse-N1"}, {"0x41/0xd0d", "Cortex-A77"},
                {"0x41/0xd40", "Neoverse-V1"}, {"0x41/0xd41", "Cortex-A78"},
                {"0x41/0xd44", "Cortex-X1"}, {"0x41/0xd46", "Cortex-A510"},
                {"0x41/0xd47", "Cortex-A710"}, {"0x41/0xd48", "Cortex-X2"},
                {"0x41/0xd49", "Neoverse-N2"}, {"0x41/0xd4b", "Cortex-A78C"},
                {"0x41/0xd4d", "Cortex-A715"}, {"0x41/0xd4e", "Cortex-X3"},
                {"0x41/0xd4f", "Neoverse-V2"}, {"0x41/0xd80", "Cortex-A520"},
                {"0x41/0xd81", "Cortex-A720"}, {"0x41/0xd82", "Cortex-X4"},
                {"0x41/0xd87", "Cortex-A725"}, {"0x41/0xd85", "Cortex-X925"},
                {"0x41/0xc07", "Cortex-A7"}, {"0x41/0xc0d", "Cortex-A12"},
                {"0x41/0xc0f", "Cortex-A15"}, {"0x41/0xc0e", "Cortex-A17"},
                {"0x41/0xc09", "Cortex-A9"},
                {"0x51/0x001", "Qualcomm Oryon"},
        }) {
            PARTS.put(p[0], p[1]);
        }
        for (String[] v : new String[][]{
                {"0x41", "ARM"}, {"0x42", "Broadcom"}, {"0x43", "Cavium"},
                {"0x48", "HiSilicon"}, {"0x4e", "NVIDIA"}, {"0x51", "Qualcomm"},
                {"0x53", "Samsung"}, {"0x61", "Apple"}, {"0x6d", "Microsoft"},
                {"0xc0", "Ampere"},
        }) {
            VENDORS.put(v[0], v[1]);
        }
    }

    /** ISA feature names, each followed by its /proc/cpuinfo flag spellings. */
    public static final String[][] ARM_ISA = {
            {"neon", "asimd", "neon"}, {"fp16", "asimdhp"},
            {"dotprod", "asimddp"}, {"i8mm", "i8mm"},
            {"bf16", "bf16"}, {"fhm", "asimdfhm"},
            {"sve", "sve"}, {"sve2", "sve2"},
            {"sme", "sme"}, {"sme2", "sme2"},
    };
}
