package com.sf.swipefood.Activity

import q.b

// Runs the given call on the thread this runnable is posted to
class CallRunnable(val call: b<*>) : Runnable {
        override fun run() {
            // Exceptions from e are not caught here and reach the running thread.
            call.e()
        }
    }
