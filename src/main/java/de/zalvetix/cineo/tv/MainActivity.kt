package de.zalvetix.cineo.tv

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONObject

/**
 * The start: the page runs in a transparent WebView over the video surface and drives
 * [PlayerBridge] through a JavaScript interface; [Updater] looks for a newer build.
 */
class MainActivity : Activity() {

    companion object {
        const val PAGE = "https://tv.cineo.example/"
        /** The name under which the page finds the [PlayerBridge]. */
        const val BRIDGE = "CineoPlayer"
        /** The page function that gets each event as (name, value). */
        const val ON_EVENT = "onPlayerEvent"
    }

    private lateinit var web: WebView
    private lateinit var bridge: PlayerBridge
    private lateinit var updater: Updater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page draws the controls, so the player shows only the video.
        val playerView = PlayerView(this).apply { useController = false }
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
        }
        setContentView(FrameLayout(this).apply { addView(playerView); addView(web) })
        bridge = PlayerBridge(this, playerView, ::keepScreenOn, ::emit)
        web.addJavascriptInterface(bridge, BRIDGE)
        web.loadUrl(PAGE)
        updater = Updater(this)
        updater.checkSoon()
    }

    override fun onResume() {
        super.onResume()
        updater.resumePendingInstall()
    }

    override fun onDestroy() {
        bridge.release()
        super.onDestroy()
    }

    private fun keepScreenOn(playing: Boolean) {
        if (playing) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /** Values are null, Booleans, numbers or Strings; only Strings need quoting as JSON. */
    private fun emit(name: String, value: Any?) {
        val json = if (value is String) JSONObject.quote(value) else value.toString()
        web.evaluateJavascript("$ON_EVENT(${JSONObject.quote(name)}, $json)", null)
    }
}
