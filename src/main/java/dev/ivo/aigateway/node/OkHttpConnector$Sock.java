package dev.ivo.aigateway.node;

import okhttp3.WebSocket;

public final class OkHttpConnector$Sock {
    public volatile WebSocket ws;
    public volatile boolean open;

    /** @return whether the frame was accepted for delivery on an open socket */
    public boolean send(String text) {
        WebSocket ws = this.ws;
        return ws != null && ws.send(text);
    }
}
