// Stand-in for androidbrowserhelper's trusted.DelegationService: a plain Service, since the browser that binds
// it to delegate the site's notifications is a host that isn't here.
package com.google.androidbrowserhelper.trusted

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class DelegationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
