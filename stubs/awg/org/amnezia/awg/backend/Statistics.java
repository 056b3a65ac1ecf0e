/*
 * Stand-in for the AmneziaWG library's Statistics: byte counters of a tunnel. The stand-in
 * backend moves no traffic, so its counters stay at zero.
 */
package org.amnezia.awg.backend;

public class Statistics {
    public long totalRx() {
        return 0L;
    }

    public long totalTx() {
        return 0L;
    }
}
