/*
 * Offers in-app updates. checkSoon waits 8 s, then runs check on a background thread. check reads
 * the JSON manifest and compares versionCode with the running build. If the build is newer, it
 * shows a dialog on the main thread. Accepting starts download, which streams the APK to a file
 * while updating a progress dialog and then calls install on the main thread. install compares
 * package names and, on Android O and above without install permission, stores the file in
 * pendingApk and opens settings. resumePendingInstall retries later, and otherwise install
 * launches the system installer.
 */
package de.zalvetix.cineo.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-app updates: fetch the version manifest, ask the user, download the APK and hand it to
 * the system installer.
 */
class Updater(private val activity: Activity, private val latestUrl: String = LATEST) {

    companion object {
        const val LATEST = "https://app-updates.example/android/latest.json"
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only while install permission is missing. It is cleared when the install resumes or when
     * the package name does not match.
     */
    private var pendingApk: File? = null

    /** Checks for an update on a background thread after an 8 s delay. */
    fun checkSoon() {
        // The network work runs off the main thread, 8,000 ms after the call.
        main.postDelayed({ Thread { check() }.start() }, 8_000)
    }

    private fun check() {
        // Any failure returns with no message, whether from the network, an HTTP error thrown by
        // the stream or bad JSON.
        val manifest = try {
            JSONObject(read(latestUrl))
        } catch (_: Exception) {
            return  // stay silent on failure
        }
        // A missing versionCode reads as 0, which is never newer.
        val code = manifest.optInt("versionCode", 0)
        // only builds newer than this one
        if (code <= BuildConfig.VERSION_CODE) return
        // An empty or missing url returns from check itself.
        val url = manifest.optString("url").ifEmpty { return }
        val name = manifest.optString("versionName", code.toString())
        // Notes are keyed by language code. They fall back to "de" when the current language is
        // missing, and to "" when there is no notes object.
        val notes = manifest.optJSONObject("notes")?.let {
            it.optString(language(), it.optString("de"))
        } ?: ""
        main.post {
            // The check finishes seconds later, so the activity may already be closing.
            if (activity.isFinishing) return@post
            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_message, name, notes).trim())
                .setPositiveButton(R.string.update_now) { _, _ -> download(url) }
                .setNegativeButton(R.string.update_later, null)
                .show()
        }
    }

    private fun download(apkUrl: String) {
        // Cannot be cancelled. It is dismissed on both success and failure.
        val progress = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.update_title)
            .setMessage(activity.getString(R.string.update_loading, 0))
            .setCancelable(false)
            .show()
        Thread {
            try {
                // Uses app-specific external storage when available, otherwise internal files, and
                // always overwrites the same file name.
                val dir = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "updates")
                dir.mkdirs()
                val file = File(dir, "cineo-update.apk")
                val connection = URL(apkUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // Reads -1 when the server sends no length, which keeps the percentage at 0.
                val total = connection.contentLengthLong
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        var done = 0L
                        var lastPercent = -1
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // Example: 2,500,000 of 10,000,000 bytes gives 25. A message is posted
                            // only when the value changes, so there are at most about 101 posts.
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                main.post { progress.setMessage(activity.getString(R.string.update_loading, percent)) }
                            }
                        }
                    }
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    file.setReadable(true, false)  // the installer reads file:// URIs directly
                }
                main.post { progress.dismiss(); install(file) }
            } catch (_: Exception) {
                main.post {
                    progress.dismiss()
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun install(apk: File) {
        // Any package whose name differs from this app is refused.
        if (!isOwnPackage(apk)) {
            pendingApk = null
            Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
            return
        }
        // On O and above, the user must allow this app to install packages. This opens the per-app
        // settings page, or the security settings if that page cannot be opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            pendingApk = apk
            Toast.makeText(activity, R.string.update_permission, Toast.LENGTH_LONG).show()
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.packageName))
                )
            } catch (_: Exception) {
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
            return
        }
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // The authority must match a FileProvider declared for this app. Without it,
            // getUriForFile throws.
            FileProvider.getUriForFile(activity, activity.packageName + ".files", apk)
        else Uri.fromFile(apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /**
     * The downloaded archive must be an update of this app; the system installer then only
     * accepts it if it carries the same signing certificate as the installed build.
     */
    private fun isOwnPackage(apk: File): Boolean {
        val info = try {
            // An unparseable archive gives null, which counts as not our package.
            activity.packageManager.getPackageArchiveInfo(apk.path, 0)
        } catch (_: Exception) {
            null
        } ?: return false
        return info.packageName == activity.packageName
    }

    /** Continues a pending install once installing unknown apps is allowed. */
    fun resumePendingInstall() {
        // Does nothing if no APK is pending. If permission is still missing, pendingApk is kept so
        // a later call can retry.
        val apk = pendingApk ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) return
        pendingApk = null
        install(apk)
    }

    @Suppress("DEPRECATION")
    private fun language(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            /**
             * Uses the first locale in the configuration.
             */
            activity.resources.configuration.locales[0].language
        else
            activity.resources.configuration.locale.language

    /**
     * Returns the whole body as text. The stream throws on HTTP error codes, and check treats that
     * as a failure.
     */
    private fun read(address: String): String {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        // Disabled so each check fetches the manifest fresh.
        connection.useCaches = false
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
