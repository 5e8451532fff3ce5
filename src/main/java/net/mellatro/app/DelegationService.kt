/*
 * Exposes the browser helper's trusted delegation service under this app's package, adding
 * nothing.
 */
package net.mellatro.app

class DelegationService : com.google.androidbrowserhelper.trusted.DelegationService()
