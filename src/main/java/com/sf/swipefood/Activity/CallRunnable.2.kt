package com.sf.swipefood.Activity

import com.sf.swipefood.Connection.Model.CommonResponse
import retrofit2.Call

class CallRunnable(private val call: Call<CommonResponse>): Runnable {
    override fun run() {
        // execute blocks the calling thread, so it runs off the main thread. The result is
        // discarded.
        call.execute()
    }
}
