package com.sf.swipefood.Activity

import retrofit2.Call

// Runs the given call on the thread this runnable is posted to
class CallRunnable(val call: Call<*>) : Runnable {
    override fun run() {
        // execute blocks the calling thread, so it runs off the main thread. The result is
        // discarded.
        // A failed call is only printed, so it cannot end the thread it runs on.
        try {
            call.execute()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
