package com.jallerex.network.vpn

/**
 * Implemented by anything that can launch app protection.
 */
interface ProtectionLauncherScope {
	/**
	 * Callers get no result here; outcome shows up only through Protection's state.
	 */
	fun startProtection()
}
