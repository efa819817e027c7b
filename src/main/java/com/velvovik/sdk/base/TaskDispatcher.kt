package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

/**
 * Runs tasks on the main thread.
 */
object TaskDispatcher {

    private val handler get() = Handler(Looper.getMainLooper())

    fun post(task: Runnable) {
        handler.post(task)
    }

    /**
     * Runs the task at once on the main thread, else posts it there.
     */
    fun execute(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else handler.post(task)
    }

    fun postDelayed(delayMillis: Long, task: Runnable) {
        handler.postDelayed(task, delayMillis)
    }
}
