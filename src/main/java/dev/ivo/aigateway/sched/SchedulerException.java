package dev.ivo.aigateway.sched;

/** Scheduling failure with a reason code. */
public final class SchedulerException extends Exception {
    /**
     * Codes run 1–5 out of declaration order; compare against these constants, not by position.
     */
    public static final int OVERLOADED = 2; // queue full
    public static final int MEMORY_BUDGET = 4; // cannot fit even after eviction
    public static final int FAILED_LOAD = 3; // package failed to load/initialize
    public static final int UNKNOWN_MODEL = 1;
    public static final int SHUTTING_DOWN = 5;

    public final int reason;

    public SchedulerException(int reason, String detail) {
        super(detail);
        this.reason = reason;
    }
}
