package dev.ivo.aigateway.ui;

/** What the gateway notification shows. */
public final class GatewayNotification$Content {
    public long relayed;
    public long direct;
    public boolean pauseAction;
    public int banner;
    public int models;
}
