/*
 * A plain holder for one model's hub listing; market() is true only when the visibility is exactly
 * "market", and false when it is null.
 */
package dev.ivo.aigateway.ui;

public final class Market$Listing {
    public boolean enabled;
    public long high;
    public long low;
    public String model;
    public long perSecond;
    public long price;
    public long suggested;
    public String visibility;

    public final boolean market() {
        return "market".equals(this.visibility);
    }
}
