/*
 * Holds a mutable list of Job entries alongside an int max; each Job is an immutable record of
 * five values: atMs, model, status, ms and path.
 */
package dev.ivo.aigateway.api;

import java.util.ArrayList;

public final class RecentJobs {
    public final ArrayList<Job> jobs;
    public int max;

    public RecentJobs() {
        jobs = new ArrayList<>();
        // No-arg construction starts with an empty list and max set to 20.
        max = 20;
    }

    /**
     * The given list is stored as is, not copied, and max keeps Java's int default of 0.
     */
    public RecentJobs(ArrayList<Job> jobs) {
        this.jobs = jobs;
    }

    public static final class Job {
        public final long atMs;
        public final String model;
        public final int status;
        public final long ms;
        public final String path;

        public Job(long atMs, String model, int status, long ms, String path) {
            this.atMs = atMs;
            this.model = model;
            this.status = status;
            this.ms = ms;
            this.path = path;
        }
    }
}
