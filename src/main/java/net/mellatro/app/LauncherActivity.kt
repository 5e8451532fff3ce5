/*
 * Launches the Trusted Web Activity, but for a plain launcher tap first shows a splash and checks
 * for an update on a background thread. Both the check result and a 3-second fallback are
 * delivered through the main-thread handler, and go() opens the TWA at most once, guarded by
 * launched. A newer, unsnoozed update instead shows a dialog that either opens the update screen
 * or snoozes and launches.
 */
package net.mellatro.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

class LauncherActivity : com.google.androidbrowserhelper.trusted.LauncherActivity() {

    private val main = Handler(Looper.getMainLooper())
    private var launched = false
    private var gate = false

    // Hold the default launch until the update check completes
    override fun shouldLaunchImmediately(): Boolean {
        // Gate/splash only on a plain launcher (MAIN) intent without data; anything else
        // launches the TWA immediately.
        val i = intent
        gate = (i?.action == Intent.ACTION_MAIN && i.data == null)
        return !gate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // gate was set when super.onCreate asked shouldLaunchImmediately, so a false value means
        // the parent has already launched.
        if (isFinishing || !gate) return // default launch already handled

        showSplash()

        // Fallback: launch after 3s regardless of the update check
        main.postDelayed(timeout, 3000)

        Thread {
            val u = Updates.fetch(2500)
            // Hands the result back to the main thread, where activity state and the UI may be
            // touched.
            main.post { onChecked(u) }
        }.start()
    }

    private val timeout = Runnable { go() }

    private fun onChecked(u: UpdateInfo?) {
        main.removeCallbacks(timeout)
        // A missing result or one that is not newer launches at once.
        if (u == null || !Updates.isNewer(this, u)) { go(); return }
        // If the fallback already launched or the activity is closing, no dialog is shown and a
        // notification is posted instead.
        if (!launched && !isFinishing) {
            if (Updates.snoozed(this, u)) { go(); return }
            try {
                // Open the native self-update screen directly, not the TWA.
                Updates.dialog(this, u,
                    {
                        // Setting launched stops any later go() from also opening the TWA.
                        launched = true
                        startActivity(Intent(this, UpdateActivity::class.java).putExtra("start_download", true))
                        finish()
                    },
                    {
                        Updates.snooze(this, u)
                        go()
                    })
            } catch (e: Exception) { go() }
        } else {
            UpdateJob.notifyIfNeeded(applicationContext, u)
        }
    }

    private fun go() {
        main.removeCallbacks(timeout)
        // Timeout, check result, snooze and dialog failure can all reach here, so only the first
        // call launches.
        if (launched || isFinishing) return
        launched = true
        launchTwa()
    }

    private fun showSplash() {
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0B0B0B"))
        }
        val logo = ImageView(this).apply {
            setImageResource(R.drawable.splash)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        root.addView(logo, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
        setContentView(root)
    }

    override fun onDestroy() {
        // Drops a pending fallback so it cannot fire after the activity is gone.
        main.removeCallbacks(timeout)
        super.onDestroy()
    }
}
