/*
 * Mutable per-core record holding the processor number, MIDR codes, feature flags and top clock,
 * filled field by field by its user.
 */
package dev.ivo.aigateway.probe;

import java.util.HashSet;

public final class CpuInfo$Core {
    public int proc;
    public String implementer;
    public String part;
    public HashSet<String> features;
    public int maxMHz;
}
