/*
 * Gives the backend a fixed tunnel name and ignores state changes.
 */
package com.telmelia.vpn

import org.amnezia.awg.backend.Tunnel

internal class TelmeliaTunnel : Tunnel {
    override fun getName(): String = "telmelia_vpn"

    override fun onStateChange(newState: Tunnel.State) {
    }
}
