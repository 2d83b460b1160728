package dev.ivo.aigateway;

/**
 * The scheduler's bitmap-release hook; the scheduler recycles the decoded bitmaps itself and only
 * checks that a hook was given.
 */
public final class BitmapReleaseHook {
}
