package net.mellatro.app

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = File("target/app.ap_").readBytes()
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /** Serves [served] as the APK, and a version.json for [code] with the real APK's size and sha256. */
    private fun serve(code: Long = 2, served: ByteArray = apk) {
        Site.serve("app/app.apk", served)
        Site.version(code, ""","size":${apk.size},"sha256":"$sha256"""")
    }

    /** Opens the screen with [intent] and waits for its check. */
    private fun open(intent: Intent) = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup()
        .also { settle { status(it.get()) != "Checking for updates…" } }

    private fun status(a: UpdateActivity) = (view(a, 0) as TextView).text.toString()

    /** The intent of UpdateJob's notification. */
    private fun fromNotification(): Intent {
        UpdateJob.notifyIfNeeded(app, UpdateInfo.parse(Site.json(2))!!)
        val manager = app.getSystemService(NotificationManager::class.java)
        return shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
    }

    /** Waits for the download; true when the session was committed, as the installer's status then comes back. */
    private fun committed(a: UpdateActivity): Boolean {
        settle { status(a) != "Downloading…" }
        return started()?.component?.className == UpdateActivity::class.java.name
    }

    @Test
    fun notificationOpensScreenAndDownloadInstallsServedApk() {
        serve()
        val screen = open(fromNotification())
        val a = screen.get()
        assertEquals(Updates.message(a, UpdateInfo.parse(Site.json(2))!!), status(a))
        view(a, 1).performClick()
        assertTrue(committed(a))
        assertArrayEquals(apk, File(a.cacheDir, "update.apk").readBytes())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        screen.newIntent(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm, started())
        screen.newIntent(Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"))
        assertEquals("The install failed: no space", status(a))
    }

    @Test
    fun promptDownloadStartsAtOnceAndWrongChecksumInstallsNothing() {
        serve(served = apk.reversedArray())
        val launcher = launched()
        click(DialogInterface.BUTTON_POSITIVE)
        val intent = started()!!
        assertTrue(intent.getBooleanExtra("start_download", false))
        assertTrue(launcher.isFinishing)

        val a = open(intent).get()
        assertFalse(committed(a))
        assertEquals("The download failed. Tap Download to try again.", status(a))
        assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())

        serve()
        view(a, 1).performClick()
        assertTrue(committed(a))
    }

    @Test
    fun notNewerShowsUpToDateAndNoAnswerFails() {
        serve(code = 1)
        assertEquals("MellaTro is up to date.", status(open(fromNotification()).get()))
        Site.serve("app/version.json", null)
        assertEquals("The update check failed. Try again later.", status(open(Intent(app, UpdateActivity::class.java)).get()))
    }
}
