/*
 * Comparator whose ordering depends on kind. It sorts clusters by descending clock, byte arrays by
 * length and then content, object arrays by a leading Long, and TrustUpdate values by serial.
 */
package dev.ivo.aigateway.probe;

import dev.ivo.aigateway.trust.TrustUpdate;

import java.util.Comparator;

public final class SortOrder implements Comparator {
    public final byte kind;

    public SortOrder(byte kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                // Fastest cluster first.
                return Integer.compare(((CpuInfo$Cluster) second).maxMHz, ((CpuInfo$Cluster) first).maxMHz);
            }
            case 1: {
                // Shorter arrays first, equal lengths byte by byte.
                byte[] left = (byte[]) first;
                byte[] right = (byte[]) second;
                if (left.length != right.length) {
                    // Example: lengths 3 and 5 give -2, so the shorter array sorts first.
                    return left.length - right.length;
                }
                for (int index = 0; index < left.length; index++) {
                    if (left[index] != right[index]) {
                        // Bytes compare as signed values, so a byte of -128 sorts before 1.
                        return left[index] - right[index];
                    }
                }
                return 0;
            }
            case 2:
            case 3: {
                // Both kinds sort ascending by element 0, which must be a Long.
                return Long.compare((Long) ((Object[]) first)[0], (Long) ((Object[]) second)[0]);
            }
            default: {
                // Any other kind sorts ascending by serial.
                return Long.compare(((TrustUpdate) first).serial, ((TrustUpdate) second).serial);
            }
        }
    }
}
