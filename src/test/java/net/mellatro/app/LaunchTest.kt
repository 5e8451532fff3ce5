package net.mellatro.app

import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = Uri.parse("https://appsite.example/")


    @Test
    fun appStartSchedulesUpdateJobOnce() {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        val job = scheduler.allPendingJobs.single()
        assertEquals(4201, job.id)
        assertEquals(12 * 3600 * 1000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)
        assertTrue(job.isPersisted)
        app.onCreate()
        assertSame(job, scheduler.allPendingJobs.single())
    }

    /** Launches from the icon while the site holds back its answer (version.json is a pipe) until the 3 s fallback opened the site. */
    private fun fallbackOpensSite(): File {
        val answer = Site.serve("app/version.json", null)
        ProcessBuilder("mkfifo", answer.path).start().waitFor()
        val a = launch(launcher()).get()
        val logo = view(a, 0) as ImageView
        assertEquals(R.drawable.splash, shadowOf(logo.drawable).createdFromResId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(site, started().data)
        return answer
    }

    @Test
    fun launcherShowsSplashAndOpensSiteOnceWithoutAnswer() {
        fallbackOpensSite().writeText("")
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) { if (looper.isIdle) Thread.sleep(10) } // until the check's empty result reaches go()
        looper.idle()
        assertNull(started())
    }

    @Test
    fun answerAfterFallbackNotifiesInstead() {
        fallbackOpensSite().writeText(Site.json(2))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        settle { notifications.allNotifications.isNotEmpty() }
        assertNull(dialog())
    }

    @Test
    fun linkOpensAtOnceWithoutSplashOrCheck() {
        val link = Uri.parse("https://appsite.example/p/42")
        val a = launch(Intent(Intent.ACTION_VIEW, link)).get()
        assertEquals(link, started().data)
        assertTrue(a.isFinishing)
        assertEquals(0, a.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun newerVersionPromptsLaterSnoozesUnlessMandatory() {
        Site.version(2)
        launched()
        assertEquals("New version available", shadowOf(dialog()).title)
        val message = shadowOf(dialog()).message.toString()
        assertTrue(message, message.startsWith("MellaTro 2.0 is ready (you have 1.0.0).") && "Faster" in message)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(site, started().data)

        assertTrue(launched().isFinishing)
        assertNull(dialog())
        assertEquals(site, started().data)

        Site.version(2, ""","force":true""")
        launched()
        assertEquals(View.GONE, dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog()).isCancelable)
        assertNull(started())

        Site.version(1)
        assertTrue(launched().isFinishing)
        assertEquals(site, started().data)
    }

    @Test
    fun browserFindsDelegationService() {
        val bind = Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE").setPackage(app.packageName)
        assertEquals(DelegationService::class.java.name, app.packageManager.queryIntentServices(bind, 0).single().serviceInfo.name)
    }
}
