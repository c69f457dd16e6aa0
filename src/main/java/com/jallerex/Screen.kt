/*
 * Defines a closed set of screens, each a singleton object holding its route string.
 */
package com.jallerex

sealed class Screen(
    val route: String,
) {
    data object MainScreen : Screen("main")

    data object InfoScreen : Screen("info")

    data object InstallCertScreen : Screen("install_cert")

    data object DebugScreen : Screen("debug")
}
