package com.zalsanix.rec

internal object SideH264Log : (String) -> Unit {
    /**
     * Stateless log sink, tagged Main.
     */
    override fun invoke(msg: String) {
        App.log("Main", msg)
    }
}
