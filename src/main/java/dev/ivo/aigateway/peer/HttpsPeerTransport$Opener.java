package dev.ivo.aigateway.peer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The seam between the transport and the network: opens the connection for a URL.
 */
public interface HttpsPeerTransport$Opener {
    /**
     * send refuses whatever this returns unless it is an HttpsURLConnection.
     */
    URLConnection open(URL url) throws IOException;
}
