// Stand-in for LiteRT's com.google.ai.edge.litert.Accelerator (LiteRT's Kotlin API is not on
// Maven Central).
package com.google.ai.edge.litert;

public enum Accelerator {
    CPU,
    GPU,
    NPU
}
