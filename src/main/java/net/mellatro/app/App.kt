/*
 * Schedules the background update job every time the application process starts.
 */
package net.mellatro.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        UpdateJob.schedule(this)
    }
}
