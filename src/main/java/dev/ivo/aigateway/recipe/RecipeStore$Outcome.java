package dev.ivo.aigateway.recipe;

/**
 * The result of running one recipe version on one device.
 */
public final class RecipeStore$Outcome {

    /** The recipe version this run was attempted at. */
    public final int version;

    public final String status;

    public final String notes;

    /** Time of the attempt, in milliseconds. */
    public final long atMs;

    /**
     * Takes atMs second, before status and notes, unlike the field order.
     */
    public RecipeStore$Outcome(int version, long atMs, String status, String notes) {
        this.version = version;
        this.status = status;
        this.notes = notes;
        this.atMs = atMs;
    }
}
