package com.zalsanix.rec

import android.widget.Toast

internal class SettingsActivityRender31(private val opts: List<String>, private val isSideMode: Boolean, private val thisRun: SettingsActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val label = opts[i]
        val pv: RecParams
        if (isSideMode) {
            Settings.setSideRes(thisRun, label)
            pv = Settings.sideParams(label)
        } else {
            Settings.setMainRes(thisRun, label)
            pv = Settings.mainParams(label, thisRun.p.fps)
        }
        thisRun.p = thisRun.p.copy(width = pv.width, height = pv.height, bitrate = pv.bitrate)
        Settings.save(thisRun, thisRun.p)
        Toast.makeText(thisRun, "$label（下一次开录生效）", Toast.LENGTH_SHORT).show()
        thisRun.rebuild()
    }
}
