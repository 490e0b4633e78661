/*
 * Drives a Media3 ExoPlayer for a JavaScript page. The page calls open, play, pause, seek, stop
 * and selectTrack, and each call queues its work on the main handler, because these calls arrive
 * off the main thread. open throws away any previous player, builds a new one with a custom HTTP
 * source and TS extractor flags, attaches it to the view and starts the ticker. While a player
 * exists, the ticker copies position and length into the getter fields. The listener turns player
 * callbacks into emit events and keeps paused current. onTracksChanged rebuilds tracksJson
 * together with the audioTracks and textTracks lists that selectTrack indexes into.
 */
package de.zalvetix.cineo.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Media3 player wrapper. All player work is posted to the main thread; state changes are
 * reported through [emit] and position/length/tracks are mirrored in volatile fields.
 */
class PlayerBridge(
    private val context: Context,
    private val view: PlayerView,
    private val onPlaying: (Boolean) -> Unit,
    private val emit: (String, Any?) -> Unit,
) {
    /**
     * The player is built inside a post to this handler, so its application looper is the main
     * looper, and every later player access goes through the same handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    /**
     * Ensures "ready" is emitted once per open. open resets it, and the first STATE_READY sets it.
     * Later READY states, such as after rebuffering, only emit buffering false.
     */
    private var prepared = false

    @get:JavascriptInterface
    @Volatile var position: Long = 0
        private set

    @get:JavascriptInterface
    @Volatile var length: Long = 0
        private set

    @get:JavascriptInterface
    @Volatile var paused: Boolean = true
        private set

    @get:JavascriptInterface
    @Volatile var tracksJson: String = "[]"
        private set

    // Parallel to tracksJson so selectTrack can address overrides by index.
    private val audioTracks = mutableListOf<Pair<Tracks.Group, Int>>()
    /**
     * Each entry is a group plus a track index inside that group. Its position in the list equals
     * the "index" field of its JSON entry for that type, and only supported tracks are added.
     */
    private val textTracks = mutableListOf<Pair<Tracks.Group, Int>>()

    @JavascriptInterface
    fun open(url: String, startMs: Long, userAgent: String, live: Boolean): Boolean {
        // Returns whether the runnable was queued, not whether playback started.
        return main.post {
            // Frees any earlier player, its listener and its ticker before a new one replaces
            // them.
            release()
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent.ifEmpty { "CINEO/${BuildConfig.VERSION_NAME} (Android TV)" })
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(if (live) 30_000 else 20_000)

            val tsFlags = DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS

            val sourceFactory = DefaultMediaSourceFactory(
                DefaultDataSource.Factory(context, httpFactory),
                DefaultExtractorsFactory().setTsExtractorFlags(tsFlags))

            val built = ExoPlayer.Builder(context)
                .setMediaSourceFactory(sourceFactory)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                .build()
            player = built
            view.player = built
            built.addListener(listener)

            val item = MediaItem.Builder().setUri(url).apply {
                // The query string is dropped before the check, so ".../live.m3u8?token=x" still
                // gets the HLS MIME type. Other URLs leave the type to the media source factory.
                if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
                    setMimeType(MimeTypes.APPLICATION_M3U8)
                }
            }.build()
            // A startMs of 0 or below starts at the default position.
            if (startMs > 0) built.setMediaItem(item, startMs) else built.setMediaItem(item)
            prepared = false
            paused = false
            built.playWhenReady = true
            built.prepare()
            // Removing the callback first keeps exactly one ticker loop running across repeated
            // opens.
            main.removeCallbacks(ticker)
            main.post(ticker)
        }
    }

    @JavascriptInterface
    fun play(): Boolean = main.post { player?.play() }
    @JavascriptInterface
    fun pause(): Boolean = main.post { player?.pause() }
    @JavascriptInterface
    fun seek(ms: Long): Boolean = main.post { player?.seekTo(ms) }
    @JavascriptInterface
    fun stop(): Boolean = main.post { release() }

    @JavascriptInterface
    fun selectTrack(type: String, index: Int): Boolean {
        // The index is the "index" value from tracksJson for the given type. A negative text index
        // turns subtitles off. An out-of-range index, or a negative audio index, leaves the
        // selection unchanged.
        return main.post {
            val built = player ?: return@post
            val groups = if (type == "text") textTracks else audioTracks
            val params = built.trackSelectionParameters.buildUpon()
            if (type == "text") {
                if (index < 0) {
                    params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                } else {
                    val (group, i) = groups.getOrNull(index) ?: return@post
                    // Re-enables text, since an earlier call with index -1 may have disabled it.
                    params.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                }
            } else {
                val (group, i) = groups.getOrNull(index) ?: return@post
                params.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
            }
            built.trackSelectionParameters = params.build()
        }
    }

    /**
     * Touches the player and view directly, so it must run on the main thread. It resets every
     * mirrored field so JavaScript sees an idle state.
     */
    fun release() {
        main.removeCallbacks(ticker)
        player?.run { removeListener(listener); release() }
        player = null
        view.player = null
        position = 0; length = 0; paused = true; tracksJson = "[]"
        audioTracks.clear(); textTracks.clear()
        onPlaying(false)
    }

    /**
     * Reposts itself every 500 ms. It stops once player is null or release removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val built = player ?: return
            position = built.currentPosition
            // A 90-minute file reports 5,400,000 here. A live stream or an unset duration reports
            // 0.
            length = if (built.duration != C.TIME_UNSET && !built.isCurrentMediaItemLive) built.duration else 0
            // Position is still updated while paused, but "time" is only emitted during playback.
            if (built.isPlaying) emit("time", position)
            main.postDelayed(this, 500)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                Player.STATE_READY -> {
                    emit("buffering", false)
                    if (!prepared) {
                        prepared = true
                        emit("ready", null)
                    }
                }
                Player.STATE_BUFFERING -> emit("buffering", true)
                Player.STATE_ENDED -> emit("ended", null)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Not playing while playWhenReady is still set (e.g. buffering) is not a pause.
            paused = !isPlaying && player?.playWhenReady != true
            onPlaying(isPlaying)
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            paused = !playWhenReady
        }

        override fun onPlayerError(error: PlaybackException) {
            emit("error", error.errorCodeName)
        }

        override fun onTracksChanged(tracks: Tracks) {
            describeTracks(tracks)
        }
    }

    /**
     * Each supported track gets the next index for its type. For example, in an audio group whose
     * track 0 is unsupported and track 1 is supported, track 1 gets index 0. Groups of other types
     * are skipped.
     */
    private fun describeTracks(tracks: Tracks) {
        audioTracks.clear(); textTracks.clear()
        val out = JSONArray()
        for (group in tracks.groups) {
            val bucket = when (group.type) {
                C.TRACK_TYPE_AUDIO -> audioTracks
                C.TRACK_TYPE_TEXT -> textTracks
                else -> continue
            }
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                bucket.add(group to i)
                out.put(JSONObject()
                    .put("type", if (group.type == C.TRACK_TYPE_AUDIO) "audio" else "text")
                    .put("index", bucket.size - 1)
                    .put("language", format.language.orEmpty())
                    .put("label", format.label ?: format.language ?: "")
                    .put("active", group.isTrackSelected(i)))
            }
        }
        tracksJson = out.toString()
    }
}
