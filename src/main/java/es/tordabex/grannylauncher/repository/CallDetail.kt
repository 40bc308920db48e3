/*
 * Holds one call-log entry, with type and duration already turned into display strings.
 */
package es.tordabex.grannylauncher.repository

import java.util.Date

data class CallDetail(val number: String,
                      val type: String,
                      val date: Date,
                      val duration: String)
