// Part of the Firebase stand-ins (no Firebase class): the app's private storage they keep their data
// in (the application context is read from Android's own ActivityThread, so the app needs no
// initialising call) and their tasks, which complete on the main thread.
package com.google.firebase

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

internal object StandIn {
    val prefs: SharedPreferences
        get() = (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
                .getSharedPreferences("firebase_standin", Context.MODE_PRIVATE)

    /** Runs [work] on the main thread and completes the task with its result or its exception. */
    fun <T> complete(work: () -> T): Task<T> {
        val source = TaskCompletionSource<T>()
        Handler(Looper.getMainLooper()).post {
            try {
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }
}
