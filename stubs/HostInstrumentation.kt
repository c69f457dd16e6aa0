/*
 * Stand-in for a part of the device that Robolectric leaves out: a device creates the content
 * providers of the app's manifest (androidx.startup's, which starts WorkManager) before it calls
 * the application's onCreate. Robolectric creates them only when something asks for their
 * authority, so this shadow asks for each one first.
 */
package stubs

import android.app.Application
import android.app.Instrumentation
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

@Implements(Instrumentation::class)
class HostInstrumentation : ShadowInstrumentation() {

    @Implementation
    fun callApplicationOnCreate(app: Application) {
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            app.contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
        app.onCreate()
    }
}
