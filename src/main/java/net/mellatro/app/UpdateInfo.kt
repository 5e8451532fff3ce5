package net.mellatro.app

import android.net.Uri
import java.util.Locale
import org.json.JSONObject

/**
 * A parsed update manifest entry, with the rule for whether the update is mandatory.
 */
data class UpdateInfo(
    val code: Long,
    val name: String,
    val url: String,
    val notes: String,
    val force: Boolean,
    val minSupported: Long,
    val sha256: String,
    val size: Long
) {
    /** True when this update must be installed to keep using the app on [installed]. */
    fun mandatory(installed: Long): Boolean =
        force || (minSupported > 0 && installed < minSupported)

    companion object {
        // Hosts a self-update APK may be downloaded from. Any other host in version.json is
        // rejected.
        private val ALLOWED_HOSTS = setOf("appsite.example", "www.appsite.example")

        /**
         * Convention-light parse of a version.json body. Accepts common nestings and key spellings:
         *   { "android": { ... } }, { "latest": { ... } }, { "app": { ... } }, or flat.
         *   apk url: apkUrl | apk_url | apk | url | downloadUrl | download_url
         *   code:    versionCode | version_code | code   (numeric)
         *   name:    versionName | version_name | name | version
         *   notes:   notes | releaseNotes | release_notes | whats_new
         *   force:   force | mandatory            (boolean)
         *   min:     minSupported | min_supported | minVersionCode  (numeric)
         *   sha:     sha256 | checksum
         *   size:    size | apkSize | apk_size    (numeric, bytes)
         * Returns null unless there is a positive code AND an https:// url whose host is on
         * [ALLOWED_HOSTS].
         */
        fun parse(text: String?): UpdateInfo? {
            if (text.isNullOrBlank()) return null
            return try {
                // Each listed wrapper key, if present, replaces the object in turn, so
                // {"android":{"latest":{...}}} is unwrapped twice.
                var o = JSONObject(text.trim())
                for (k in listOf("android", "latest", "app")) {
                    // A wrapper that is not an object (for example a string) is skipped and the
                    // current level is kept.
                    o.optJSONObject(k)?.let { o = it }
                }
                val code = firstLong(o, "versionCode", "version_code", "code")
                val url = firstStr(o, "apkUrl", "apk_url", "apk", "url", "downloadUrl", "download_url")
                // Uri.parse does not throw on odd input here in the usual case; a null host
                // (relative or malformed url) fails the check below.
                val host = try { Uri.parse(url).host?.lowercase(Locale.ROOT) } catch (_: Exception) { null }
                if (code <= 0 || !url.startsWith("https://") || host == null || host !in ALLOWED_HOSTS) {
                    return null
                }
                UpdateInfo(
                    code = code,
                    name = firstStr(o, "versionName", "version_name", "name", "version"),
                    url = url,
                    notes = firstStr(o, "notes", "releaseNotes", "release_notes", "whats_new"),
                    force = o.optBoolean("force", false) || o.optBoolean("mandatory", false),
                    minSupported = firstLong(o, "minSupported", "min_supported", "minVersionCode"),
                    sha256 = firstStr(o, "sha256", "checksum").lowercase(Locale.ROOT),
                    size = firstLong(o, "size", "apkSize", "apk_size"),
                )
            } catch (_: Exception) { null }
        }

        private fun firstStr(o: JSONObject, vararg k: String): String {
            for (key in k) {
                val v = o.opt(key)
                // JSON null is skipped so it never becomes the literal text "null"; blank values
                // fall through to the next key.
                if (v != null && v != JSONObject.NULL) {
                    val s = v.toString().trim()
                    if (s.isNotEmpty()) return s
                }
            }
            return ""
        }

        private fun firstLong(o: JSONObject, vararg k: String): Long {
            for (key in k) {
                val v = o.opt(key)
                if (v != null) {
                    // Accepts numbers and numeric strings like "42"; a fractional value such as
                    // 42.5 is not a valid Long and falls through.
                    val n = v.toString().trim().toLongOrNull()
                    if (n != null) return n
                }
            }
            // Zero means absent: a zero code is rejected by parse, and zero minSupported disables
            // that rule in mandatory().
            return 0L
        }
    }
}
