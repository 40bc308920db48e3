package es.tordabex.grannylauncher.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.tordabex.grannylauncher.R
import es.tordabex.grannylauncher.repository.CallDetail
import java.text.SimpleDateFormat

/**
 * Renders each CallDetail as a card showing number, type, date and duration, and places a call
 * when a card is tapped. Each card's view holder looks up its five views once and reuses them. A
 * tap starts an ACTION_CALL for the number if CALL_PHONE is granted. Otherwise it requests that
 * permission with code PHONE_CALL, and the user has to tap again after granting it.
 */
class RVAdapter(val context: Activity, val calls: List<CallDetail>) : RecyclerView.Adapter<RVAdapter.CallViewHolder>() {

    class CallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var cv: CardView
        internal var number: TextView
        internal var type: TextView
        internal var date: TextView
        internal var duration: TextView

        init {
            cv = itemView.findViewById(R.id.cv)
            number = itemView.findViewById(R.id.number)
            type = itemView.findViewById(R.id.type)
            date = itemView.findViewById(R.id.date)
            duration = itemView.findViewById(R.id.duration)
        }
    }

    override fun getItemCount() = calls.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CallViewHolder =
            CallViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.call, viewGroup, false))

    /**
     * This is the request code for the CALL_PHONE request. MainActivity's result handler does not
     * check it and reloads the list for any code.
     */
    val PHONE_CALL = 2

    override fun onBindViewHolder(holder: CallViewHolder, position: Int) {
        holder.number.text = calls[position].number
        holder.duration.text = calls[position].duration
        // Shows the short day name, then day/short month name/year, then "at" and 24-hour time,
        // using the default locale; a new formatter is built on every bind.
        holder.date.text = SimpleDateFormat("EEE, dd/MMM/yyyy 'at' HH:mm:ss").format(calls[position].date)
        holder.type.text = calls[position].type
        // The colour keys on the exact labels CallRepository produces, so an empty or unknown
        // label falls back to black.
        holder.type.setTextColor(when (calls[position].type) {
            "INCOMING" -> Color.GREEN
            "OUTGOING" -> Color.BLACK
            "MISSED" -> Color.RED
            else -> Color.BLACK
        })

        // Tapping a card calls the number back, asking for the permission first if needed
        holder.cv.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:" + calls[position].number)
                ContextCompat.startActivity(context, intent, null)
            } else {
                ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.CALL_PHONE), PHONE_CALL)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

    }
}
