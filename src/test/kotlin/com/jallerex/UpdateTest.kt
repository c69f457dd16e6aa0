/*
 * Launches the app with a Timber tree that collects every logged throwable and waits until an
 * InstallException with ERROR_PLAY_STORE_NOT_FOUND appears. Then it checks that the activity is
 * still resumed on the registration screen and that no other activity was started.
 */
package com.jallerex

import androidx.lifecycle.Lifecycle
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.InstallErrorCode
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

class UpdateTest : AppTest() {

    /**
     * Timber's trees are global, so the collecting tree is removed after each test to keep it from
     * outliving this one.
     */
    @After
    fun uproot() = Timber.uprootAll()

    @Test
    fun updateCheckWithoutPlayStoreEndsWithoutFlowOrCrash() {
        // A copy-on-write list lets throwables be added from whatever thread logs them while the
        // test thread reads the list.
        val logged = CopyOnWriteArrayList<Throwable>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                t?.let(logged::add)
            }
        })
        val scenario = launch()
        waitFor { logged.any { it is InstallException && it.errorCode == InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND } }
        waitForText("Register this device")
        assertEquals(Lifecycle.State.RESUMED, scenario.state)
        // No activity was started, so no update flow was launched.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
