/*
 * Deletes old video segment files under a recording root. pruneSession and pruneSessionCount apply
 * the same rule to one directory: list its seg_*.mp4 files, sort them newest first by modification
 * time, keep the newest one, and delete every other file that is older than now minus
 * RETENTION_MS. sweep walks the day directories under root. In a directory whose name differs from
 * today's yyyyMMdd name, it removes each qualifying subdirectory whole. In today's directory, it
 * prunes only their stale segments, and afterwards it prunes activeDir as well. Errors are caught
 * and logged rather than thrown.
 */
package com.zalsanix.rec

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本地滚动保留：删除目录内早于保留期 RETENTION_MS 的历史分片（最新一个分片始终保留）。
 */
object Retention {
    /** 保留 2 小时内的视频分片。 */
    const val RETENTION_MS = 120L * 60_000L

    /**
     * Prunes one directory and only logs how many files it removed; callers get no result.
     */
    fun pruneSession(dir: File?) {
        if (dir == null || !dir.isDirectory) return
        runCatching {
            // A null listing, such as after an I/O error, ends the method quietly.
            val segs = dir.listFiles { f -> f.isFile && f.name.startsWith("seg_") && f.name.endsWith(".mp4") }?.toMutableList() ?: return
            // With zero or one segment there is nothing to delete, because the newest file is
            // always kept.
            if (segs.isEmpty() || segs.size <= 1) return
            // Sorting newest first lets drop(1) spare the most recent segment whatever its age.
            segs.sortByDescending { it.lastModified() }
            // Example: RETENTION_MS is 7,200,000, so at now = 10,000,000 the cutoff is 2,800,000.
            // A file modified at 2,799,999 is deleted, and one at 2,800,000 is kept.
            val cutoff = System.currentTimeMillis() - RETENTION_MS
            var removed = 0
            for (f in segs.drop(1)) {
                if (f.lastModified() < cutoff) {
                    // A failed delete is neither counted nor retried.
                    if (f.delete()) removed++
                }
            }
            if (removed > 0) App.log("Retention", "prune $removed slice(s) in ${dir.name} (keep ${segs.size - removed})")
        }.onFailure { App.logError("Retention.prune", it) }
    }

    /**
     * 清扫 root 下各日期目录：
     * - 非今日的日期目录中，符合条件的子目录整树删除；
     * - 今日目录中，只删子目录内超出保留期的历史分片；
     * 最后再清理 activeDir 中超出保留期的分片。
     * 会话命名的目录与以「号场」结尾的目录不处理。
     */
    fun sweep(root: File?, activeDir: File?) {
        if (root == null || !root.isDirectory) return
        runCatching {
            val today = todayName()
            var dirs = 0; var files = 0
            // Only directories directly under root are treated as days; plain files there are
            // ignored.
            root.listFiles()?.filter { it.isDirectory }?.forEach { day ->
                val purge = day.name != today
                day.listFiles()?.forEach { child ->
                    if (!matchIsSession(child.name) && !child.name.endsWith("号场") && child.isDirectory) {
                        // An older day loses the whole subtree, which counts once in dirs, while
                        // today only loses stale segments, which count in files.
                        if (purge) { dirs++; deleteTree(child) } else files += pruneSessionCount(child)
                    }
                }
            }
            // A null or non-directory activeDir adds 0.
            files += pruneSessionCount(activeDir)
            App.log("Retention", "sweep done: dirs=$dirs files=$files (retention=120min)")
        }.onFailure { App.logError("Retention.sweep", it) }
    }

    /**
     * Same rule as pruneSession, but it returns the number deleted so that sweep can total it.
     */
    private fun pruneSessionCount(dir: File?): Int {
        if (dir == null || !dir.isDirectory) return 0
        var removed = 0
        runCatching {
            val segs = dir.listFiles { f -> f.isFile && f.name.startsWith("seg_") && f.name.endsWith(".mp4") }?.toMutableList() ?: return 0
            if (segs.isEmpty()) return 0
            segs.sortByDescending { it.lastModified() }
            val cutoff = System.currentTimeMillis() - RETENTION_MS
            for (f in segs.drop(1)) if (f.lastModified() < cutoff) if (f.delete()) removed++
        }.onFailure { App.logError("Retention.prune", it) }
        // Deletions made before a caught failure are still counted.
        return removed
    }

    private fun deleteTree(f: File) { runCatching { f.deleteRecursively() }.onFailure { App.logError("Retention.deleteTree", it) } }

    /** 会话目录名形如 xxx_数字_数字 */
    private fun matchIsSession(name: String): Boolean {
        val p = name.split("_")
        // Example: "a_12_34" matches, while "a_12" and "a_1b_2" do not; an empty middle part, as
        // in "a__5", also matches because all on an empty string is true.
        return p.size == 3 && p[1].all { it.isDigit() } && p[2].all { it.isDigit() }
    }

    /**
     * Uses the device's local time zone, and the result must equal a day directory name exactly to
     * count as today.
     */
    private fun todayName(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
}
