/*
 * Stores the running Application in INSTANCE at startup so code without a Context can reach it.
 */
package es.tordabex.grannylauncher

import android.app.Application

class GrannyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        INSTANCE= this
    }

    companion object {
        lateinit var INSTANCE: GrannyApp
    }
}
