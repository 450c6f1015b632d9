package com.sf.swipefood.Activity

import retrofit2.Call

// Runs the given call on the thread this runnable is posted to
class CallRunnable(val call: Call<*>) : Runnable {
        override fun run() {
            // execute blocks the calling thread, so it runs off the main thread. The result is
            // discarded.
            // Exceptions from execute are not caught here and reach the running thread.
            call.execute()
        }
    }
