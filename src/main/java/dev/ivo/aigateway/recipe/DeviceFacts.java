/*
 * Holds a fixed snapshot of device properties in public final fields, set once by the constructor
 * and unchanged afterwards.
 */
package dev.ivo.aigateway.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facts about the phone. The ABI list is copied and wrapped with
 * Collections.unmodifiableList so it cannot change after construction.
 */
public final class DeviceFacts {
    public final String manufacturer;
    public final String model;
    public final String soc;
    public final String os;
    public final String osVersion;
    public final int sdkInt;
    public final List<String> abis;
    public final int ramMB;

    /** Null strings become "". */
    public DeviceFacts(String manufacturer, String model, String soc, String os,
                String osVersion, int sdkInt, ArrayList<String> abis, int ramMB) {
        // Each string field is normalized to "" here, so readers can call methods on any of the
        // five without a null check.
        this.manufacturer = manufacturer == null ? "" : manufacturer;
        this.model        = model        == null ? "" : model;
        this.soc          = soc          == null ? "" : soc;
        this.os           = os           == null ? "" : os;
        this.osVersion    = osVersion    == null ? "" : osVersion;
        // Both ints are stored as given, with no range check, so zero or negative values pass
        // through.
        this.sdkInt       = sdkInt;
        this.ramMB        = ramMB;
        // A null abis list makes the ArrayList copy constructor throw NullPointerException, unlike
        // the string arguments.
        this.abis         = Collections.unmodifiableList(new ArrayList(abis));
    }
}
