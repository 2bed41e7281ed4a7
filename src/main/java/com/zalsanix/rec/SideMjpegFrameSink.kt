package com.zalsanix.rec

import android.graphics.Bitmap

internal class SideMjpegFrameSink(
    private val gen: Int,
    private val activity: MainActivity,
) : (Bitmap) -> Unit {
    override fun invoke(bmp: Bitmap) {
        // Same fullGen guard for the MJPEG fallback; stale frames are ignored and errors
        // swallowed.
        if (gen != activity.fullGen) return
        try {
            activity.rec?.setFullscreenFrame(bmp)
        } catch (_: Throwable) {
        }
    }
}
