/*
 * Starts the stand-ins of the service once per JVM, with the sample data in stubs/data, on the
 * loopback ports that data names (API 18080, DoH 18053), and points the app at the API stand-in
 * through its setting, the system property api.url.
 */
package stubs

import java.io.File

object StandIns {
    const val API_PORT = 18080
    const val DOH_PORT = 18053

    fun start() {
        if (System.getProperty("api.url") != null) return
        ApiServer(API_PORT, File("stubs/data/profiles.json"))
        DohServer(DOH_PORT, File("stubs/data/names.txt"))
        System.setProperty("api.url", "http://127.0.0.1:$API_PORT/")
    }
}
