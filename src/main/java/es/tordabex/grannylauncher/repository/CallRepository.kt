/*
 * Reads the device call log through the app-wide ContentResolver, newest first, and turns each row
 * into a CallDetail with a readable type label, a Date and a duration text. It depends on
 * GrannyApp.onCreate having set INSTANCE beforehand. It does not check call-log permission itself;
 * MainPresenter does that before calling it.
 */
package es.tordabex.grannylauncher.repository

import android.annotation.SuppressLint
import android.provider.CallLog
import es.tordabex.grannylauncher.GrannyApp
import java.util.Date

object CallRepository {
    @SuppressLint("MissingPermission")
    fun getCallsDetails(): ArrayList<CallDetail> {
        val details = ArrayList<CallDetail>()
        val cr = GrannyApp.INSTANCE.contentResolver
        val managedCursor = cr.query(CallLog.Calls.CONTENT_URI,
                null,
                null,
                null, CallLog.Calls.DATE + " DESC")
        val number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER)
        val type = managedCursor.getColumnIndex(CallLog.Calls.TYPE)
        val time = managedCursor.getColumnIndex(CallLog.Calls.DATE)
        val duration = managedCursor.getColumnIndex(CallLog.Calls.DURATION)

        while (managedCursor.moveToNext()) {
            val phNumber = managedCursor.getString(number)

            val callTypeCode = managedCursor.getString(type)
            val callTempDate = managedCursor.getString(time)
            // DATE holds epoch milliseconds as text, so it is parsed to a Long before building the
            // Date.
            val callDate = Date(java.lang.Long.valueOf(callTempDate))
            val callDuration = managedCursor.getString(duration) + " (secs)"
            // Any other type code, such as rejected or voicemail, maps to an empty label, which
            // the adapter colours black.
            val callType = when (callTypeCode.toInt()) {
                CallLog.Calls.OUTGOING_TYPE -> "OUTGOING"
                CallLog.Calls.INCOMING_TYPE -> "INCOMING"
                CallLog.Calls.MISSED_TYPE -> "MISSED"
                else -> ""
            }
            val record = CallDetail(phNumber, callType, callDate, callDuration)
            details.add(record)
        }
        managedCursor.close()
        return details
    }

}
