package dev.ivo.aigateway.node;

import java.util.ArrayList;

/** Browse deadline: connect with the remembered endpoints when no answer came in time. */
public final class HubLink$BrowseDeadline implements Runnable {

    final HubLink link;
    final int gen;
    final ArrayList<NodeProtocol$LanEndpoint> remembered;

    public HubLink$BrowseDeadline(HubLink link, int gen, ArrayList<NodeProtocol$LanEndpoint> remembered) {
        this.link = link;
        this.gen = gen;
        this.remembered = remembered;
    }

    /**
     * A null found means no answer. If the answer already came, gen is stale and this does
     * nothing.
     */
    @Override
    public void run() { link.onDiscovered(gen, remembered, null); }

}
