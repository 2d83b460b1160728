package dev.ivo.aigateway;

/** The node's capacity figures for the hub registration. */
public interface CapacitySource {
    Object get();
}
