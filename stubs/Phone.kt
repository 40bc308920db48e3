// Stand-in for the phone, run by the README's start command under Robolectric: it fills the call log,
// installs WhatsApp if asked, opens the launcher as the phone does, plays the user's part (permission
// answers and actions from -Dallow and -Ddo) and prints what the screen shows and what the app started.
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.os.Looper
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import es.tordabex.grannylauncher.R
import es.tordabex.grannylauncher.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

@RunWith(RobolectricTestRunner::class)
class Phone {
    /** Where the phone tells what happens; the start prints it. */
    var say: (String) -> Unit = {}
    /** The permissions the user allows when the app asks; all others are denied. */
    var allow = listOf<String>()
    /** Each permission request the app made: its request code and permissions. */
    val asked = mutableListOf<Pair<Int, List<String>>>()
    /** A request the app made again in answer to a denial, left on screen. */
    var open: Intent? = null
    lateinit var launcher: ActivityController<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication()

    /** Calls as "number,type code,date in epoch ms,duration in seconds", separated by ';'. */
    fun addCalls(calls: String) {
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        calls.split(";").filter { it.isNotBlank() }.map { it.split(",") }.forEach { (number, type, date, duration) ->
            app.contentResolver.insert(Calls.CONTENT_URI, ContentValues().apply {
                put(Calls.NUMBER, number)
                put(Calls.TYPE, type)
                put(Calls.DATE, date)
                put(Calls.DURATION, duration)
            })
        }
    }

    fun installWhatsapp() {
        val packageManager = shadowOf(app.packageManager)
        // The WhatsApp installed here is a bare package name with one launcher activity and no
        // code, unlike the real app.
        packageManager.installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val home = ComponentName("com.whatsapp", "com.whatsapp.HomeActivity")
        packageManager.addActivityIfNotPresent(home)
        packageManager.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun start(): MainActivity {
        launcher = Robolectric.buildActivity(MainActivity::class.java).setup()
        answer()
        return launcher.get()
    }

    /** Answers the app's permission requests as the user would, and returns the other intents it started. */
    fun answer(): List<Intent> {
        val activity = shadowOf(launcher.get())
        var denied = false
        val started = mutableListOf<Intent>()
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val request = activity.nextStartedActivityForResult ?: break
            val names = request.intent.getStringArrayExtra(NAMES)
            if (names == null) {
                started += request.intent
                continue
            }
            asked += request.requestCode to names.toList()
            say("asks for ${names.joinToString { it.substringAfterLast('.') }} (request code ${request.requestCode})")
            // After a denial this stub never answers again: the next request is kept in open, and
            // the loop ends, leaving any intents started after it unread.
            if (denied) {
                open = request.intent
                say("  asked again in answer to a denial: left on screen")
                break
            }
            // Each permission is granted only if it is listed in allow, with no dialog drawn, and
            // only the allowed ones are granted to the app.
            val results = names.map { if (it in allow) PERMISSION_GRANTED else PERMISSION_DENIED }.toIntArray()
            denied = PERMISSION_DENIED in results
            say("  the user " + names.indices.joinToString { (if (results[it] == PERMISSION_GRANTED) "allows " else "denies ") + names[it].substringAfterLast('.') })
            shadowOf(app).grantPermissions(*names.filter { it in allow }.toTypedArray())
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, results))
        }
        return started
    }

    /** Does one user action: a row's position, "whatsapp", "back" or "install". */
    fun act(action: String): List<Intent> {
        val activity = launcher.get()
        when (action) {
            "whatsapp" -> activity.findViewById<View>(R.id.whatsappButton).performClick()
            "back" -> {
                activity.onBackPressed()
                say(if (activity.isFinishing) "the launcher closes" else "the launcher stays open")
            }
            "install" -> {
                launcher.pause().stop()
                installWhatsapp()
                say("WhatsApp installed while away")
                // If a request was left open, the launcher is never restarted, so later actions
                // run on a stopped activity.
                if (open != null) say("the permission request is still on screen over the launcher")
                else launcher.restart().start().resume()
            }
            else -> rows()[action.toInt()].performClick()
        }
        return answer()
    }

    fun rows(): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = launcher.get().findViewById<RecyclerView>(R.id.callHistoryRV)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun screen(): String {
        val button = launcher.get().findViewById<ImageButton>(R.id.whatsappButton)
        return "WhatsApp button: " + (if (button.colorFilter == null) "in colour" else "greyed") + rows().joinToString("") { row ->
            val (number, type, date, duration) = listOf(R.id.number, R.id.type, R.id.date, R.id.duration).map { row.findViewById<TextView>(it) }
            val colour = mapOf(Color.GREEN to "green", Color.BLACK to "black", Color.RED to "red")[type.currentTextColor]
            "\n  ${number.text} | \"${type.text}\" in $colour | ${date.text} | ${duration.text}"
        }
    }

    @Test
    fun run() {
        say = ::println
        allow = System.getProperty("allow", "").split(",").filter { it.isNotBlank() }.map { "android.permission." + it.trim() }
        addCalls(System.getProperty("calls", ""))
        if (System.getProperty("whatsapp") == "installed") installWhatsapp()
        say("The launcher opens")
        start()
        var shown = screen()
        say(shown)
        System.getProperty("do", "").split(",").filter { it.isNotBlank() }.forEach { action ->
            say("> " + action.trim())
            act(action.trim()).forEach { say("the app starts ${it.action} ${it.data ?: it.`package` ?: ""}") }
            val now = screen()
            if (now != shown) say(now)
            shown = now
        }
    }
}
