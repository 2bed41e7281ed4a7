package com.zalsanix.rec

internal object MainActivityStartSideFullscreenSwitch21M1 : (String) -> Unit {
    /**
     * Stateless log sink for the fallback MJPEG stream, tagged Main.
     */
    override fun invoke(msg: String) {
        App.log("Main", msg)
    }
}
