// Stand-in for Firebase Analytics: logEvent keeps each event (name and parameters) in `events`, where
// tests read them, and writes it to the log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    class Event(val name: String, val params: Bundle?)

    fun logEvent(name: String, params: Bundle?) {
        events.add(Event(name, params))
        Log.i("FirebaseAnalytics", "$name ${params?.keySet()?.associateWith { params.get(it) } ?: "{}"}")
    }

    companion object {
        /** Every event logged so far, oldest first. */
        @JvmField
        val events: MutableList<Event> = java.util.Collections.synchronizedList(mutableListOf())
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
