package net.mellatro.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import java.io.File
import java.nio.file.Path
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import site.SiteServer

/** The site stand-in, started once, serving the files that each test writes into its folder. */
object Site {
    private val folder = File("target/site").absoluteFile

    init {
        SiteServer.start(folder.toPath(), Path.of("target/site.p12"), "changeit".toCharArray())
    }

    /** Serves [body] at https://appsite.example/[path], or nothing there when it is null. */
    fun serve(path: String, body: ByteArray?): File =
        File(folder, path).apply { parentFile.mkdirs(); delete(); body?.let { writeBytes(it) } }

    fun json(code: Long, more: String = "") =
        """{"versionCode":$code,"versionName":"2.0","notes":"Faster","apkUrl":"https://appsite.example/app/app.apk"$more}"""

    /** Serves a version.json for [code], with [more] JSON members. */
    fun version(code: Long, more: String = "") = serve("app/version.json", json(code, more).toByteArray())
}

fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

fun launch(intent: Intent) = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup()

/** Launches from the launcher icon and waits for the site to open or the prompt to show. */
fun launched() = launch(launcher()).get()
    .also { a -> settle { a.isFinishing || dialog() != null } }

/** View [i] of the layout that [a] built in code. */
fun view(a: Activity, i: Int) = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i)

/** The activity started last, taken off the list: the site, the update screen or an installer's status. */
fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** The update prompt, while it shows. */
fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

fun click(button: Int) {
    dialog()!!.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until a background thread's result has made [done] true. */
fun settle(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}
