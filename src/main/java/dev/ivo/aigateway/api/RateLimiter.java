package dev.ivo.aigateway.api;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * The API rate limiter: per limiter key, the admission times (ms) of the last minute, oldest
 * first. GatewayApi.limited slides the window, locking on this object.
 */
public final class RateLimiter {
  public final Map<String, ArrayDeque<Long>> windows = new HashMap<>();
}
