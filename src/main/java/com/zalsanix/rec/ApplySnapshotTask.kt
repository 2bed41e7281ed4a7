/*
 * Defers MainActivity.applySnapshot as a Runnable, capturing the camera, generation, snapshot and
 * the shared Ref holders, which it passes on unchanged when run.
 */
package com.zalsanix.rec

import kotlin.jvm.internal.Ref

class ApplySnapshotTask(
    private val activity: MainActivity,
    private val cam: Int,
    private val bitmapRef: Ref.ObjectRef<*>,
    private val gen: Int,
    private val snapshot: MatchApi.Snapshot,
    private val thumbRef: Ref.ObjectRef<*>,
    private val doneFlag: Ref.BooleanRef,
) : Runnable {
    override fun run() {
        activity.applySnapshot(
            cam, bitmapRef, gen, snapshot, thumbRef, doneFlag
        )
    }
}
