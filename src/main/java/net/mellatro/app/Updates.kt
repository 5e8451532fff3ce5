package net.mellatro.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL

/** Shared logic for checking, snoozing and prompting about app updates. */
object Updates {

    /**
     * 72,000,000 ms = 20 hours.
     */
    private const val SNOOZE_MS = 72_000_000L

    /** The versionCode of the build currently on the device. */
    fun installedCode(c: Context): Long {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        // longVersionCode includes the major part from API 28; older releases only have the int
        // versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    }

    fun installedName(c: Context): String =
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""

    /** User-Agent for the version.json request. */
    val userAgent: String
        get() = "MellaTroApp/1.0.0 (Android ${Build.VERSION.RELEASE})"

    /**
     * Fetches and parses version.json. Blocking — call off the main thread. Returns null on any
     * non-2xx, network failure, timeout, or unparseable body.
     */
    fun fetch(timeoutMs: Int): UpdateInfo? {
        var conn: HttpURLConnection? = null
        return try {
            // Cache-bust parameter that changes once per minute.
            val bucket = System.currentTimeMillis() / 60_000
            val url = URL("https://appsite.example/app/version.json" + "?t=" + bucket)
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request; non-2xx returns before the body is read, and
            // finally still disconnects.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.use {
                // Caps the text passed to the parser at 64,000 characters; a truncated body fails
                // JSON parsing and yields null.
                it.bufferedReader().use { r -> r.readText() }.take(64_000)
            }
            UpdateInfo.parse(body)
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** True when [u] is strictly newer than the installed build. */
    fun isNewer(c: Context, u: UpdateInfo?): Boolean = u != null && u.code > installedCode(c)

    // ---- snooze (suppresses re-prompt only; never installs anything) ----

    private fun prefs(c: Context) = c.getSharedPreferences("updates", Context.MODE_PRIVATE)

    fun snoozed(c: Context, u: UpdateInfo): Boolean {
        if (u.mandatory(installedCode(c))) return false // a required update is never suppressed
        val p = prefs(c)
        // A snooze applies only to the exact code snoozed; a newer code prompts again immediately.
        return p.getLong("snoozeCode", -1) == u.code &&
            System.currentTimeMillis() - p.getLong("snoozeAt", 0) < SNOOZE_MS
    }

    fun snooze(c: Context, u: UpdateInfo) {
        prefs(c).edit().putLong("snoozeCode", u.code).putLong("snoozeAt", System.currentTimeMillis()).apply()
    }

    /** The version code we already posted a notification for, so we post once per version. */
    fun notifiedCode(c: Context): Long = prefs(c).getLong("notifiedCode", -1)

    fun setNotified(c: Context, code: Long) {
        prefs(c).edit().putLong("notifiedCode", code).apply()
    }

    /** The message body shown by the prompt: version comparison, notes, and an expectation cue. */
    fun message(c: Context, u: UpdateInfo): String {
        val mandatory = u.mandatory(installedCode(c))
        val version = u.name.ifEmpty { u.code.toString() }
        val notes = if (u.notes.isNotEmpty()) "What's new:\n${u.notes}\n\n" else ""
        val tail = if (mandatory) "This update is required to keep using the app."
                   else "It only takes a minute, and you stay logged in."
        // installedName can be empty when versionName is unset, leaving "(you have )".
        return "MellaTro $version is ready (you have ${installedName(c)}).\n\n$notes$tail"
    }

    /**
     * The themed update prompt. Positive = Download; negative = Later — never rendered for a
     * mandatory update, which is cancelable=false instead.
     */
    fun dialog(a: Activity, u: UpdateInfo, onDownload: () -> Unit, onLater: () -> Unit): AlertDialog {
        val mandatory = u.mandatory(installedCode(a))
        val b = AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("New version available")
            .setMessage(message(a, u))
            .setPositiveButton("Download") { _, _ -> onDownload() }
        // Without a negative button or cancel, the only way out of a mandatory prompt is Download.
        if (mandatory) {
            b.setCancelable(false)
        } else {
            b.setNegativeButton("Later") { _, _ -> onLater() }
                .setOnCancelListener { onLater() }
        }
        return b.show()
    }
}
