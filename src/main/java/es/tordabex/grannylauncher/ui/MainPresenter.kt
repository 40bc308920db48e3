/*
 * Holds the logic that does not depend on views. It gates call-log reads on permissions, checks
 * whether a package is installed, and sets up buttons by calling back into an AppsActivity for
 * each LAUNCHER_APPS entry.
 */
package es.tordabex.grannylauncher.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import es.tordabex.grannylauncher.repository.CallDetail
import es.tordabex.grannylauncher.repository.CallRepository

object MainPresenter {

    private val PHONE_LOG = 1
    private val CALL_PERMISSIONS_CHECK = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)

    @SuppressLint("MissingPermission")
    fun getCallsDetails(context: Activity): List<CallDetail> {
        // If either permission is missing, both are requested and an empty list is returned for
        // now. MainActivity reloads the list in onRequestPermissionsResult.
        CALL_PERMISSIONS_CHECK.forEach { permission ->
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(context, CALL_PERMISSIONS_CHECK, PHONE_LOG)
                return emptyList()
            }
        }
        // The repository sorts by DATE descending, so distinctBy keeps the newest call for each
        // number and drops the older ones.
        return CallRepository.getCallsDetails().distinctBy { it.number }
    }

    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            // A flag of 0 is enough here, since only whether NameNotFoundException is thrown
            // matters.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }

    private val LAUNCHER_APPS: List<Pair<String, String>> by lazy {
        listOf(Pair("com.whatsapp", "com.whatsapp.HomeActivity"))
    }

    fun prepareAppButtons(activity: AppsActivity) {
        LAUNCHER_APPS.forEach { activity.configAppButton(it.first, it.second) }
    }

    interface AppsActivity {
        fun configAppButton(packageName: String, mainActivity: String)
    }
}
