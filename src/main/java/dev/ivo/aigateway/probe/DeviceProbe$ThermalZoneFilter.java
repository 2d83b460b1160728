/*
 * Accepts directory entries whose name starts with "thermal_zone"; the parent directory argument
 * is ignored.
 */
package dev.ivo.aigateway.probe;

import java.io.File;
import java.io.FilenameFilter;

public final class DeviceProbe$ThermalZoneFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String name) {
        return name.startsWith("thermal_zone");
    }
}
