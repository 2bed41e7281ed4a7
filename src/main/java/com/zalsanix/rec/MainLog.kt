package com.zalsanix.rec

internal object MainLog : (String) -> Unit {
    /**
     * Stateless sink writing each line under the Main tag, for the net-front and side-camera streams.
     */
    override fun invoke(line: String) {
        App.log("Main", line)
    }
}
