/*
 * Stand-in for the AmneziaWG library's GoBackend, the device side of the tunnel (a VPN interface
 * and the Go engine behind it), which cannot run on a JVM. It keeps each tunnel's state, reports
 * changes to the tunnel as the real backend does, and moves no traffic.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;
import org.amnezia.awg.config.Config;

public class GoBackend {
    private final Map<String, Tunnel.State> states = new HashMap<>();

    public GoBackend(Context context) {
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (states.put(tunnel.getName(), state) != state) {
            tunnel.onStateChange(state);
        }
        return state;
    }

    /**
     * Counters are always zero here, while the library reads them from the running tunnel.
     */
    public Statistics getStatistics(Tunnel tunnel) throws Exception {
        return new Statistics();
    }
}
