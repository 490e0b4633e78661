/*
 * Checks under Robolectric that the page can drive playback through the interface MainActivity
 * exposes. Each test launches the activity through Launched and serves test media from a local
 * Server. It then calls the bridge as the page would and uses runUntil to wait for the scripts the
 * activity runs in the WebView. Events are matched as the exact strings emit builds, such as
 * onPlayerEvent("ready", null).
 */
package de.zalvetix.cineo.tv

import android.view.WindowManager
import android.webkit.JavascriptInterface
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page drives the player through MainActivity's JavaScript interface. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each path is answered from src/test/media, or with 404 when no such file exists.
     */
    private val server = Server(::media)
    /**
     * The server strips the query, so only the path picks the file.
     */
    private val stream = "${server.base}/master.m3u8?token=x"
    private lateinit var app: Launched

    @Before
    fun launch() {
        // The fake AAC codec is registered before launch, and addAacDecoder clears the decoder
        // cache so the player finds it.
        addAacDecoder()
        app = Launched()
    }

    @After
    fun stop() = server.stop()

    /**
     * Reads the flag that keepScreenOn adds while playing and clears otherwise.
     */
    private val screenKeptOn
        get() = app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * Compares whole scripts: emit quotes the name as JSON and writes a null, Boolean or number
     * value as plain text.
     */
    private fun reached(script: String) = script in app.page.scripts

    private fun tracks() = JSONArray(app.bridge.tracksJson).let { a -> List(a.length()) { a.getJSONObject(it) } }

    /**
     * Gives the indices of active tracks of one type; after selectTrack("audio", 1) this is [1].
     */
    private fun active(type: String) = tracks().filter { it["type"] == type && it["active"] == true }.map { it["index"] }

    @Test
    fun launchLoadsThePageOverTheVideo() {
        assertEquals(MainActivity.PAGE, app.page.lastLoadedUrl)
        assertTrue(app.content.getChildAt(0) is PlayerView)
        assertTrue(app.web.settings.javaScriptEnabled)
        assertTrue(app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // The set must match exactly, so adding or dropping an annotated bridge method fails here.
        assertEquals(setOf("open", "play", "pause", "seek", "stop", "selectTrack",
            "getPosition", "getLength", "getPaused", "getTracksJson"),
            PlayerBridge::class.java.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
                .map { it.name }.toSet())
        // Every id in R.java names the resource that it names there.
        for (type in R::class.java.classes) for (field in type.fields) {
            // Resource entry names may hold dots where R field names have underscores, hence the
            // replace below.
            val id = field.getInt(null)
            assertEquals(type.simpleName + "/" + field.name, app.activity.resources.run {
                getResourceTypeName(id) + "/" + getResourceEntryName(id).replace('.', '_') })
        }
    }

    @Test
    fun playsHlsToTheEnd() {
        app.bridge.open(stream, 0, "", false)
        // A first "time" event shows that the position has advanced.
        runUntil { app.page.scripts.any { it.startsWith("onPlayerEvent(\"time\"") } }
        assertTrue(screenKeptOn)
        assertTrue(reached("onPlayerEvent(\"buffering\", true)"))
        // "ready" must be emitted exactly once, even though buffering came before it.
        assertEquals(1, app.page.scripts.count { it == "onPlayerEvent(\"ready\", null)" })
        // Length is in milliseconds and is accepted within this range.
        assertTrue(app.bridge.length in 3_500..4_500)
        // The header is taken from the last request the server saw.
        assertEquals("CINEO/1.0.5 (Android TV)", server.userAgent)
        runUntil { reached("onPlayerEvent(\"ended\", null)") }
    }

    @Test
    fun pauseSeekPlayAndStop() {
        app.bridge.open(stream, 0, "", false)
        runUntil { app.bridge.position > 0 }
        app.bridge.pause()
        runUntil { app.bridge.paused }
        // Waits out the pause first, then checks that the position stays put for a further second.
        idleFor(600)
        val held = app.bridge.position
        idleFor(1_000)
        assertEquals(held, app.bridge.position)
        app.bridge.seek(2_000)
        // A seek while paused must land exactly on 2000 and leave the player paused.
        runUntil { app.bridge.position == 2_000L }
        assertTrue(app.bridge.paused)
        app.bridge.play()
        runUntil { app.bridge.position > 2_000 }
        assertFalse(app.bridge.paused)
        app.bridge.stop()
        runUntil { app.bridge.paused }
        // After stop, position, length and tracks are all reset and the screen may turn off.
        assertEquals(0L, app.bridge.position)
        assertEquals(0L, app.bridge.length)
        assertEquals("[]", app.bridge.tracksJson)
        assertFalse(screenKeptOn)
    }

    @Test
    fun opensAtTheStartPosition() {
        app.bridge.open(stream, 3_000, "", false)
        runUntil { reached("onPlayerEvent(\"ready\", null)") }
        // At least, since the position may move on past the start before "ready" is seen.
        assertTrue(app.bridge.position >= 3_000)
    }

    @Test
    fun listsAndSelectsTracks() {
        app.bridge.open(stream, 0, "", false)
        runUntil { tracks().size == 4 }
        assertEquals(listOf("audio/0/de", "audio/1/en", "text/0/de", "text/1/en"),
            tracks().map { "${it["type"]}/${it["index"]}/${it["language"]}" })
        app.bridge.selectTrack("text", 0)
        app.bridge.selectTrack("audio", 1)
        runUntil { active("text") == listOf(0) && active("audio") == listOf(1) }
        // Index -1 turns subtitles off.
        app.bridge.selectTrack("text", -1)
        runUntil { active("text").isEmpty() }
        val before = app.bridge.tracksJson
        // Index 2 is out of range for both types, so the track list must stay unchanged.
        app.bridge.selectTrack("audio", 2)
        app.bridge.selectTrack("text", 2)
        idleFor(1_000)
        assertEquals(before, app.bridge.tracksJson)
    }

    @Test
    fun reportsAFailedOpen() {
        app.bridge.open("${server.base}/missing.m3u8", 0, "", false)
        // The error value is a code name, quoted as a JSON string.
        runUntil { reached("onPlayerEvent(\"error\", \"ERROR_CODE_IO_BAD_HTTP_STATUS\")") }
    }
}
