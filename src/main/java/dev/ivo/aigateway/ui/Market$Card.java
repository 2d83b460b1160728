/*
 * Holds the data for one card: a listing, today's earnings, its age in minutes, the hub base and a
 * kind.
 */
package dev.ivo.aigateway.ui;

public final class Market$Card {
    public boolean stale;
    public Market$Listing listing = null;
    public Market$Today today = null;
    public long ageMinutes = 0;
    public String hubBase = null;
    public int kind = 0;
}
