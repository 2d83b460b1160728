/*
 * Five named outcome constants, with no fields or behaviour of their own.
 */
package dev.ivo.aigateway.pair;

public enum PublisherRecovery$Result {
    SKIPPED,
    OFFLINE,
    REFUSED,
    NONE_OFFERED,
    OFFERED;
}
