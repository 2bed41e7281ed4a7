package com.zalsanix.rec

internal object MainActivityStartSideFullscreenSwitchH1 : (String) -> Unit {
    /**
     * Stateless log sink, tagged Main.
     */
    override fun invoke(msg: String) {
        App.log("Main", msg)
    }
}
