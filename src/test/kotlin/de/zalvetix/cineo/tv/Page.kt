package de.zalvetix.cineo.tv

import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration

/** Plays the page's part: keeps every script that MainActivity runs in it, one per event. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** MainActivity as Robolectric starts it, with its WebView (the page) and the page's interface. */
class Launched {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val web = content.getChildAt(1) as WebView
    val page: PageShadow = Shadow.extract(web)
    val bridge = page.getJavascriptInterface(MainActivity.BRIDGE) as PlayerBridge

    init {
        // Drops the start's own update check, which would ask Updater.LATEST.
        val updater = MainActivity::class.java.getDeclaredField("updater").apply { isAccessible = true }.get(activity)
        (Updater::class.java.getDeclaredField("main").apply { isAccessible = true }.get(updater) as Handler)
            .removeCallbacksAndMessages(null)
    }
}

/** Runs the main looper in small steps, with time for the loader threads, until [done]. */
fun runUntil(seconds: Long = 30, done: () -> Boolean) {
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(2)
    }
}

/** Lets [ms] of the main looper's time pass, as [runUntil] does. */
fun idleFor(ms: Long) {
    val end = SystemClock.uptimeMillis() + ms
    runUntil { SystemClock.uptimeMillis() >= end }
}

/** A server on 127.0.0.1 answering each path with [body], 404 where it gives null. */
class Server(body: (String) -> ByteArray?) {
    val requests = mutableListOf<String>()
    var userAgent: String? = null
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            synchronized(requests) { requests += path }
            userAgent = exchange.requestHeaders.getFirst("User-Agent")
            val bytes = body(path)
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
        start()
    }
    val base = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)
}

/** A file of the test media in src/test/media, or null. */
fun media(path: String) = File("src/test/media", path).takeIf(File::isFile)?.readBytes()

/** Robolectric has no audio decoder: this one turns AAC into silence, as a device's would into sound. */
fun addAacDecoder() {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1)
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac").setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
    ShadowMediaCodec.addDecoder("test.aac", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
        input.position(input.limit())
        output.put(ByteBuffer.allocate(minOf(4096, output.remaining())))
    })
    MediaCodecUtil.clearDecoderInfoCache()
}
