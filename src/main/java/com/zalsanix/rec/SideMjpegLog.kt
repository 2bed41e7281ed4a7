package com.zalsanix.rec

internal object SideMjpegLog : (String) -> Unit {
    /**
     * Stateless log sink for the fallback MJPEG stream, tagged Main.
     */
    override fun invoke(msg: String) {
        App.log("Main", msg)
    }
}
