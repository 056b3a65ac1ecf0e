/*
 * Stand-in for the AmneziaWG library's Tunnel (org.amnezia.awg), which no registry serves:
 * only the members this app calls.
 */
package org.amnezia.awg.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State { DOWN, UP }
}
