package dev.ivo.aigateway;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import dev.ivo.aigateway.node.NodeProtocol$LanEndpoint;
import dev.ivo.aigateway.pair.DiscoveredHub;
import dev.ivo.aigateway.ui.HomeFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Kind 1 turns the hubs an mDNS browse found into LAN endpoints (wss://address:port with the
 * hub's pin) for a hub link; kind 2 shows the outcome of turning on automatic recipes on the home
 * screen (null: done, else the error).
 */
public final class ResultCallback implements Consumer {
    public final Object target;
    public final byte classId;

    public ResultCallback(Object target, byte classId) {
        this.target = target;
        this.classId = classId;
    }

    @Override
    public final void accept(Object value) {
        switch (this.classId) {
            case 1: {
                ArrayList<NodeProtocol$LanEndpoint> found = new ArrayList<>();
                if (value != null) for (Object o : (List<?>) value) {
                    DiscoveredHub hub = (DiscoveredHub) o;
                    String host = hub.addrs.get(0);
                    if (host.contains(":")) host = "[" + host + "]";
                    found.add(new NodeProtocol$LanEndpoint("wss://" + host + ":" + hub.port, hub.certSha256));
                }
                ((Consumer<List<NodeProtocol$LanEndpoint>>) this.target).accept(found);
                return;
            }
            default: {
                HomeFragment fragment = (HomeFragment) this.target;
                View view = fragment.getView();
                if (view == null) return;
                Snackbar.make(view, (CharSequence) (value == null ? fragment.getString(R.string.settings_saved)
                        : fragment.getString(R.string.settings_failed, value)), Snackbar.LENGTH_LONG).show();
                return;
            }
        }
    }
}
