package com.jallerex.vpn.app

/**
 * Developer tools.
 */
object DevTools {
    /**
     * Empty, so calling it has no effect.
     */
    fun setup() {
    }
}
