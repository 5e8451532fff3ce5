// Stand-in for androidbrowserhelper's trusted.LauncherActivity: Google's TWA library is not served by our
// registries, and the browser that shows a Trusted Web Activity is a host that isn't here, so the site is
// handed to whatever app views https links. Only the members that the app calls.
package com.google.androidbrowserhelper.trusted

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

open class LauncherActivity : Activity() {

    protected open fun shouldLaunchImmediately(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldLaunchImmediately()) launchTwa()
    }

    /** Opens the launch intent's own link, else the start URL that the manifest gives, and closes the launcher. */
    protected fun launchTwa() {
        val meta = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
        val url = intent.data ?: Uri.parse(meta.getString("android.support.customtabs.trusted.DEFAULT_URL"))
        startActivity(Intent(Intent.ACTION_VIEW, url))
        finish()
    }
}
