/*
 * Tells which logo is on screen by drawing the window into a bitmap and searching it for one
 * colour. First it finds the white-label logo fetched from ApiServer's /files/ route, then the
 * bundled logo after a check without a logo is written. NATIVE graphics mode makes drawing produce
 * real pixels.
 */
package com.jallerex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import stubs.StandIns

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogoTest : AppTest() {

    /**
     * Redraws and searches on every poll, so a logo that loads or changes later is still found.
     */
    private fun ActivityScenario<MainActivity>.shows(color: Int) = waitFor {
        var found = false
        onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Samples every fourth pixel in both directions, one pixel in sixteen. Any patch of
            // the colour at least 4×4 pixels always contains a sampled point.
            found = (0 until bitmap.height step 4).any { y -> (0 until bitmap.width step 4).any { x -> bitmap.getPixel(x, y) == color } }
        }
        found
    }

    @Test
    fun whiteLabelLogoIsLoadedAndBundledLogoShowsWithoutIt() {
        register()
        write(validCheck(logo = "http://127.0.0.1:${StandIns.API_PORT}/files/oem_logo.png"))
        val scenario = launch()
        waitForText("START PROTECTION")
        // stubs/data/oem_logo.png is this colour, the bundled logo another.
        scenario.shows(Color.rgb(0xC2, 0x18, 0x5B))
        write(validCheck())
        scenario.shows(Color.rgb(0x1B, 0x4F, 0x72))
    }
}
