/*
 * Exercises Updater against a manifest and APKs served on a local Server. Each test builds its own
 * Updater pointed at latest.json, while Launched has already dropped the activity's own scheduled
 * check. A test sets the manifest text, calls checkSoon and drives the main looper until a dialog,
 * a toast or a started activity shows the outcome.
 */
package de.zalvetix.cineo.tv

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Update check, download and install, against a manifest served on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * When this is null, latest.json is answered with 404.
     */
    private var manifest: String? = null
    private val server = Server {
        when (it) {
            "latest.json" -> manifest?.toByteArray()
            "own.apk" -> File("target/res.apk").readBytes()  // the build's resource APK is of this package
            else -> media(it)
        }
    }
    private val app = Launched()
    private val activity = app.activity
    /**
     * This Updater is separate from the activity's own one and asks the test server instead.
     */
    private val updater = Updater(activity, "${server.base}/latest.json")

    @After
    fun stop() = server.stop()

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    /** Offers version 1.0.6 with the APK at [apk], answers "update now" and gives the progress dialog's last word. */
    private fun updateNow(apk: String): CharSequence {
        // versionCode 7 counts as newer, while checkStaysSilentWithoutANewerBuild shows that 6
        // does not.
        manifest = """{"versionCode": 7, "versionName": "1.0.6", "url": "${server.base}/$apk"}"""
        updater.checkSoon()
        runUntil { dialog() != null }
        val offer = dialog()!!
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until a different dialog, the progress one, has appeared and been dismissed.
        runUntil { dialog() != offer && shadowOf(dialog()).hasBeenDismissed() }
        return shadowOf(dialog()).message
    }

    @Test
    @Config(qualifiers = "fr")
    fun checkOffersTheUpdateWithGermanNotes() {
        manifest = """{"versionCode": 7, "versionName": "1.0.6", "url": "x", "notes": {"de": "Neu", "en": "New"}}"""
        updater.checkSoon()
        // Nothing may be requested within the first 7.9 seconds after checkSoon.
        idleFor(7_900)
        assertTrue(server.requests.isEmpty())
        runUntil { dialog() != null }
        assertEquals(activity.getString(R.string.update_title), shadowOf(dialog()).title)
        assertEquals(activity.getString(R.string.update_message, "1.0.6", "Neu"), shadowOf(dialog()).message)
    }

    @Test
    fun checkStaysSilentWithoutANewerBuild() {
        // Covers an older versionCode, a newer one without a url, and a 404 for the manifest.
        for (body in listOf("""{"versionCode": 6, "url": "x"}""", """{"versionCode": 7}""", null)) {
            manifest = body
            val asked = server.requests.size
            updater.checkSoon()
            runUntil { server.requests.size > asked }
            // Gives a dialog time to appear after the answer before asserting that none did.
            idleFor(1_000)
            assertNull(dialog())
        }
    }

    @Test
    fun downloadFailureClosesTheProgressAndSaysSo() {
        // missing.apk gets a 404, so the progress is dismissed still at 0 percent.
        assertEquals(activity.getString(R.string.update_loading, 0), updateNow("missing.apk"))
        runUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsAndInstallsOwnPackageOnceAllowed() {
        assertEquals(activity.getString(R.string.update_loading, 100), updateNow("own.apk"))
        // The download is stored under the app's external files directory.
        assertTrue(File(activity.getExternalFilesDir(null), "updates/cineo-update.apk").readBytes()
            .contentEquals(File("target/res.apk").readBytes()))
        // Without install permission, a toast explains and the unknown-sources settings screen
        // opens for this package.
        assertEquals(activity.getString(R.string.update_permission), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:de.zalvetix.cineo.tv", settings.dataString)
        // Resuming while the permission is still missing starts nothing.
        updater.resumePendingInstall()
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        updater.resumePendingInstall()
        // With the permission granted, the saved APK is opened through this package's content
        // provider, with a read grant.
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals("de.zalvetix.cineo.tv.files", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun dropsAnotherPackage() {
        // other.apk belongs to another package: it gets the failure toast and no install is
        // started.
        updateNow("other.apk")
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
