/*
 * Home screen activity that shows an app-launch button above the call history list. On every
 * resume it asks MainPresenter to set up the buttons through the AppsActivity callback. It then
 * rebuilds the list from the presenter's call data. A permission result triggers another rebuild,
 * so the list fills in once call-log access is granted.
 */
package es.tordabex.grannylauncher.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import es.tordabex.grannylauncher.R
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), MainPresenter.AppsActivity {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onResume() {
        super.onResume()
        MainPresenter.prepareAppButtons(this)
        writeCallHistory()
    }


    // When the package is installed, the icon is shown in colour and a tap launches the app.
    // Otherwise the icon is shown desaturated and a tap opens a store search for the package. On
    // devices with no market handler, the tap does nothing.
    override fun configAppButton(packageName: String, mainActivity: String) {

        if (MainPresenter.isPackageInstalled(packageName, packageManager)) {
            // Every package is drawn into the single whatsappButton, so with more LAUNCHER_APPS
            // entries each call overwrites the previous one.
            whatsappButton.setImageDrawable(getActivityIcon(packageName, mainActivity))
            whatsappButton.clearColorFilter()
            whatsappButton.setOnClickListener {
                val whatsappIntent = packageManager.getLaunchIntentForPackage(packageName)
                startActivity(whatsappIntent)
            }
        } else {
            whatsappButton.setImageDrawable(getActivityIcon(packageName, mainActivity))
            // Greyed-out icon: the app is not installed
            whatsappButton.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0.0f) })
            whatsappButton.setOnClickListener {
                val uri = Uri.parse("market://search?q=pname:" + packageName)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
    }

    private fun writeCallHistory() {
        callHistoryRV.setHasFixedSize(true)
        callHistoryRV.layoutManager = LinearLayoutManager(this)
        // A new adapter is built on each call, so fresh call data fully replaces the old list.
        callHistoryRV.adapter = RVAdapter(this, MainPresenter.getCallsDetails(this))

    }

    // Both arguments are ignored and the bundled icon is always returned.
    private fun getActivityIcon(packageName: String, activityName: String): Drawable {
        return resources.getDrawable(R.drawable.ic_whatsapp)
    }

    // The list is rebuilt whatever the requestCode, so the adapter's CALL_PHONE request also
    // causes a reload.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        writeCallHistory()
    }

    // Acting as the home screen, back is ignored
    override fun onBackPressed() {

    }
}
