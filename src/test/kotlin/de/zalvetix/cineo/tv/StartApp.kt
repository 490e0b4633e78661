package de.zalvetix.cineo.tv

import android.os.SystemClock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host and, given -Dstream=<address>, plays the page's part for a few
 * seconds: opens the stream, prints each event as it reaches the page, then the state. See README.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        addAacDecoder()
        val app = Launched()
        println("page: ${app.page.lastLoadedUrl}")
        val stream = System.getProperty("stream") ?: return
        app.bridge.open(stream, 0, "", false)
        val end = SystemClock.uptimeMillis() + 5_000
        var shown = 0
        runUntil {
            app.page.scripts.drop(shown).forEach(::println)
            shown = app.page.scripts.size
            SystemClock.uptimeMillis() >= end
        }
        println("tracks: ${app.bridge.tracksJson}\nposition: ${app.bridge.position}\nlength: ${app.bridge.length}")
        app.bridge.stop()
    }
}
