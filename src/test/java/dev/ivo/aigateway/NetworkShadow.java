package dev.ivo.aigateway;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The device's part for a Network-bound connection: a JVM has one network stack, so a connection
 * opened on the Ethernet network is an ordinary one (Robolectric's Network reaches into platform
 * internals a JVM lacks).
 */
@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
