package net.mellatro.app

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.os.PersistableBundle
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!

    /** One run as the scheduler starts it, until jobFinished; the notifications that it posted. */
    private fun run(): List<Notification> {
        manager.cancelAll()
        val job = Robolectric.setupService(UpdateJob::class.java)
        assertTrue(job.onStartJob(JobParameters(null, "", 4201, PersistableBundle(), null, null, 0, false, false, false, null, null, null)))
        settle { shadowOf(job).isJobFinished }
        return shadowOf(manager).allNotifications
    }

    @Test
    fun backgroundCheckNotifiesOncePerNewerVersion() {
        Site.version(2)
        val n = run().single()
        assertEquals("app_updates", n.channelId)
        assertEquals("MellaTro update available", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(UpdateActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertEquals(0, run().size)

        Site.version(3)
        shadowOf(manager).setNotificationsEnabled(false)
        assertEquals(0, run().size)
        shadowOf(manager).setNotificationsEnabled(true)
        assertEquals(1, run().size)
    }
}
