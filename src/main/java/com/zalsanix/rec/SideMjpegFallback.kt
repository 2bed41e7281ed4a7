/*
 * Called when H.264 passthrough is unavailable: it logs, then on the UI thread starts an MJPEG
 * side stream feeding SideFrameSink, provided the generation is still current.
 */
package com.zalsanix.rec

class SideMjpegFallback(
    private val cam: Int,
    private val gen: Int,
    private val activity: MainActivity,
    private val base: String,
) : () -> Unit {
    override fun invoke() {
        App.log("Main", "H264 直通不可用 → 回退 MJPEG（cam=$cam, gen=$gen）")
        if (gen != activity.fullGen) return
        activity.ui.post {
            // Checked again because fullGen or sideCam may change before the posted block runs.
            if (gen != activity.fullGen || activity.sideCam != cam) return@post
            val mjpeg = NetfrontMjpeg(MainLog).apply {
                onFrame = SideFrameSink(gen, activity)
            }
            activity.sideMjpeg = mjpeg
            mjpeg.startSide(base, cam)
        }
    }
}
