/*
 * Reposts itself on the handler after each run, so it repeats until removed from that handler.
 */
package com.zalsanix.rec

import android.os.Handler

// 每 15 秒在后台线程发送一次摄像机心跳
class CamHeartbeatLoop(
    private val handler: Handler,
    private val activity: MainActivity,
) : Runnable {
    override fun run() {
        Thread {
            // Heartbeat errors are swallowed inside the thread.
            runCatching {
                activity.heartbeatOnce()
            }
        }.start()
        handler.postDelayed(this, 15_000L)
    }
}
