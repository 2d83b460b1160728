package dev.ivo.aigateway.sched;

/** Time source in milliseconds. */
public interface Clock {
    /** Current time in milliseconds. */
    long nowMs();

    /**
     * Monotonic: only differences between readings are meaningful, and wall-clock changes don't
     * shift them.
     */
    Clock SYSTEM = () -> System.nanoTime() / 1_000_000;
    Clock WALL = System::currentTimeMillis;
}
