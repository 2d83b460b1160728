package dev.ivo.aigateway.node;

import okhttp3.internal.ws.RealWebSocket;

public final class SocketHolder {
    public volatile RealWebSocket ws;
    public volatile boolean open;

    /** @return whether the frame was accepted for delivery on an open socket */
    public boolean send(String text) {
        RealWebSocket ws = this.ws;
        return ws != null && ws.send(text);
    }
}
