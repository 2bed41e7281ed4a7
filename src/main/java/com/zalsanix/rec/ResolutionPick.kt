/*
 * Handles a tap on a resolution option. It stores the label for the side or main camera, copies
 * that preset's width, height and bitrate into the activity's params, saves them and rebuilds the
 * settings screen.
 */
package com.zalsanix.rec

import android.widget.Toast

internal class ResolutionPick(private val opts: List<String>, private val isSideMode: Boolean, private val activity: SettingsActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        val label = opts[i]
        val pv: RecParams
        if (isSideMode) {
            Settings.setSideRes(activity, label)
            pv = Settings.sideParams(label)
        } else {
            Settings.setMainRes(activity, label)
            // The main preset depends on the frame rate, so the current fps is passed in; fps
            // itself is not changed by the copy below.
            pv = Settings.mainParams(label, activity.p.fps)
        }
        activity.p = activity.p.copy(width = pv.width, height = pv.height, bitrate = pv.bitrate)
        Settings.save(activity, activity.p)
        Toast.makeText(activity, "$label（下一次开录生效）", Toast.LENGTH_SHORT).show()
        activity.rebuild()
    }
}
