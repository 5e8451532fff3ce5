/*
 * Keeps a persisted background job that runs every 12 hours when any network is available and
 * checks for a newer app version. Each run fetches the manifest on a worker thread with a
 * 15-second timeout, then calls notifyIfNeeded. That method posts a notification that opens
 * UpdateActivity, and stores the notified code so each version is announced once.
 */
package net.mellatro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Periodic background check (every 12h, while online) that posts a notification when a newer
 * version is available.
 */
class UpdateJob : JobService() {

    /**
     * Updates.fetch blocks, so it runs on a new thread and this returns true to keep the job open
     * until jobFinished is called; false there asks for no retry.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            Updates.fetch(15000)?.let { notifyIfNeeded(applicationContext, it) }
            jobFinished(params, false)
        }.start()
        return true
    }

    /**
     * Returning true asks the scheduler to retry if the job is stopped early; the worker thread
     * itself keeps running.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 4201
        private const val NOTIF_ID = 4201
        private const val CHANNEL = "app_updates"

        fun schedule(c: Context) {
            try {
                val js = c.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                // Scheduling the same id again would replace the pending job, so repeated calls
                // keep the existing schedule.
                if (js.allPendingJobs.any { it.id == JOB_ID }) return
                js.schedule(
                    JobInfo.Builder(JOB_ID, ComponentName(c, UpdateJob::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(12 * 3600 * 1000L)
                        .setPersisted(true)
                        .build()
                )
            } catch (_: Exception) { }
        }

        /** Posts one notification per newer version, if notifications are enabled. */
        fun notifyIfNeeded(c: Context, u: UpdateInfo) {
            if (!Updates.isNewer(c, u)) return
            // Only the last notified code is stored, so a later, higher code notifies again.
            if (Updates.notifiedCode(c) == u.code) return

            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Skip when the user has disabled notifications for the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nm.areNotificationsEnabled()) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }

            // FLAG_IMMUTABLE is added only from API 23, where it exists.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
            val pi = PendingIntent.getActivity(
                c, 0, Intent(c, UpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags
            )

            // An empty name falls back to the code, so code 42 reads "Version 42".
            val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(c, CHANNEL) else Notification.Builder(c))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle("MellaTro update available")
                .setContentText("Version " + u.name.ifEmpty { u.code.toString() } + " is ready. Tap to update.")
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()

            try {
                nm.notify(NOTIF_ID, n)
                // The code is recorded only after notify succeeds, so a SecurityException leaves
                // it unset and the next run tries again.
                Updates.setNotified(c, u.code)
            } catch (_: SecurityException) { }
        }
    }
}
