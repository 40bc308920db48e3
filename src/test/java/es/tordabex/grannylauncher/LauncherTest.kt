/*
 * Checks the launcher's main screen under Robolectric through stubs.Phone, which fills the call
 * log, opens the activity, answers its permission requests from an allow list and replays taps.
 * Each test then checks what the screen shows, which permissions were asked with which request
 * code, and which intents the taps started.
 */
package es.tordabex.grannylauncher

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.WRITE_CALL_LOG
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.ImageButton
import android.widget.TextView
import es.tordabex.grannylauncher.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Phone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    /**
     * JUnit makes a new LauncherTest for every test method, so each test starts with a fresh Phone
     * whose asked and allow lists are empty.
     */
    private val phone = Phone()

    /**
     * allow must be set before start, because start already answers the permission requests made
     * while the activity opens; an empty calls string inserts no rows.
     */
    private fun open(calls: String, vararg allow: String): MainActivity {
        phone.allow = allow.toList()
        phone.addCalls(calls)
        return phone.start()
    }

    @Test
    fun opensAsTheHomeScreenAndBackLeavesItOpen() {
        val activity = open("")
        assertSame(GrannyApp.INSTANCE, activity.application)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(home, 0)!!.activityInfo.name)
        assertNotNull(activity.findViewById<ImageButton>(R.id.whatsappButton))
        assertNotNull(activity.findViewById(R.id.callHistoryRV))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun whatsappButtonFollowsWhetherWhatsappIsInstalled() {
        val activity = open("", READ_CALL_LOG, WRITE_CALL_LOG)
        val button = activity.findViewById<ImageButton>(R.id.whatsappButton)
        assertNotNull(button.colorFilter)
        assertEquals(Uri.parse("market://search?q=pname:com.whatsapp"), phone.act("whatsapp").single().data)
        // From here on, Robolectric rejects intents that nothing installed can handle, so the
        // store link has no target and the tap must start nothing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue("no store: the tap does nothing", phone.act("whatsapp").isEmpty())
        // install adds com.whatsapp with a launcher activity and resumes the launcher, so the
        // colour filter must go and the tap must open WhatsApp by package.
        phone.act("install")
        assertNull(button.colorFilter)
        assertEquals("com.whatsapp", phone.act("whatsapp").single().`package`)
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun listsTheNewestCallOfEachNumberWithTypeDateAndDuration() {
        // UTC fixes the printed times: the 700 call, 3600000 ms after 1765800000000, shows one
        // hour later, at 13:00:00 against 12:00:00.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // Only the newer of the two 600 calls (35 s, incoming) must appear, and rows come newest
        // first; type 9 gives empty black text, and the tall h2000dp screen keeps all four rows
        // laid out as RecyclerView children.
        open("600,1,1765800000000,35;600,2,1765700000000,5;700,3,1765803600000,0;800,2,1765600000000,7;900,9,1765500000000,1",
                READ_CALL_LOG, WRITE_CALL_LOG)
        val shown = phone.rows().map { row ->
            val texts = listOf(R.id.number, R.id.type, R.id.date, R.id.duration).map { row.findViewById<TextView>(it) }
            texts.map { it.text.toString() } + texts[1].currentTextColor.toString()
        }
        assertEquals(listOf(
                listOf("700", "MISSED", "Mon, 15/Dec/2025 at 13:00:00", "0 (secs)", "${Color.RED}"),
                listOf("600", "INCOMING", "Mon, 15/Dec/2025 at 12:00:00", "35 (secs)", "${Color.GREEN}"),
                listOf("800", "OUTGOING", "Sat, 13/Dec/2025 at 04:26:40", "7 (secs)", "${Color.BLACK}"),
                listOf("900", "", "Fri, 12/Dec/2025 at 00:40:00", "1 (secs)", "${Color.BLACK}")), shown)
    }

    @Test
    fun withoutBothCallLogPermissionsTheListIsEmptyAndBothAreAsked() {
        // Only READ_CALL_LOG is allowed, so request code 1 for both permissions is partly denied.
        open("600,1,1765800000000,35", READ_CALL_LOG)
        assertEquals(1 to listOf(READ_CALL_LOG, WRITE_CALL_LOG), phone.asked.first())
        assertTrue(phone.rows().isEmpty())
    }

    @Test
    fun tapOnARowAsksForCallPhoneThenCallsTheNumberBack() {
        open("600111222,2,1765800000000,35", READ_CALL_LOG, WRITE_CALL_LOG, CALL_PHONE)
        // The first tap starts no call; it only asks for CALL_PHONE with code 2, which the allow
        // list grants, and the second tap then dials the row's number.
        assertTrue(phone.act("0").isEmpty())
        assertEquals(2 to listOf(CALL_PHONE), phone.asked.last())
        val call = phone.act("0").single()
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:600111222"), call.data)
    }
}
