package com.zalsanix.rec

import android.graphics.Bitmap

class SideFrameSink(
    private val gen: Int,
    private val activity: MainActivity,
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        // Frames from a stream of an older fullGen are dropped; recorder errors are swallowed so
        // they never reach the stream. The H.264 stream and its MJPEG fallback share this guard.
        if (gen != activity.fullGen) return
        try {
            activity.rec?.setFullscreenFrame(bmp)
        } catch (_: Throwable) {
        }
    }
}
