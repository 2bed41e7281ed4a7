package com.zalsanix.rec

internal object NetfrontMjpegLog : (String) -> Unit {
    /**
     * Stateless sink writing each line under the Main tag.
     */
    override fun invoke(line: String) {
        App.log("Main", line)
    }
}
