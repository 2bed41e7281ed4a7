/*
 * Keeps process-wide logging: each line goes to logcat, to an in-memory buffer of the last 600
 * lines that callers poll by cursor through linesSince, and to diag.txt, which is trimmed to about
 * 400 lines. Errors also write their own stack-trace file. onCreate must run first, because ctx
 * backs logDir and every file write.
 */
package com.zalsanix.rec

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ctx = this

        // 内置抖音默认配置（失败不影响启动）
        runCatching { Settings.applyDouyinDefault(this) }

        // 崩溃兜底：记录后再把异常交还系统
        val sys = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is saved and called after logging, so the platform's normal crash
        // handling still runs; if there was none, nothing further happens.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            logError("CRASH", e)
            sys?.uncaughtException(t, e)
        }
    }

    companion object {
        private const val TAG = "MultiCam"
        private val lineFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA)
        private val nameFmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
        lateinit var ctx: Context
            private set

        // 实时诊断缓冲——与落盘并行
        private val bufLock = Any()
        private val bufLines = ArrayList<String>()
        private var bufNext = 0L      // 下一条新行的全局序号
        /**
         * A cursor is a global line number, and bufFloor is the number of the first kept line, so
         * cursors stay valid after the head is dropped.
         */
        private var bufFloor = 0L     // bufLines[0] 的全局序号（丢头用，游标不丢）
        private const val BUF_KEEP = 600
        /** from 之后的新行 + 下一个游标（从 0 取=缓冲全量） */
        fun linesSince(from: Long): Pair<List<String>, Long> = synchronized(bufLock) {
            // With bufFloor 100 and 600 lines kept, from 650 gives index 550 and returns 50 lines
            // with cursor 700; a cursor older than bufFloor clamps to 0 and returns the whole
            // buffer.
            val idx = (from - bufFloor).toInt().coerceAtLeast(0)
            if (idx < bufLines.size) bufLines.subList(idx, bufLines.size).toList() to (bufFloor + bufLines.size)
            else emptyList<String>() to from
        }

        fun logDir(): File {
            val d = File(ctx.getExternalFilesDir(null), "logs")
            if (!d.exists()) d.mkdirs()
            return d
        }

        /**
         * diag.txt 定长：每落 TRIM_EVERY 行读全文，超过 DIAG_KEEP 行则只留尾段重写。
         * 只在 [log] 的同步段内使用。
         */
        private const val DIAG_KEEP = 400
        private const val TRIM_EVERY = 40
        private var trimCounter = 0

        /**
         * log and logError share the companion's lock, so appends and trims never interleave; the
         * buffer has its own lock, so linesSince never waits on file I/O.
         */
        @Synchronized
        fun log(tag: String, msg: String) {
            val line = "${lineFmt.format(Date())} $tag $msg"
            Log.i(TAG, "$tag | $msg")
            record(line)
            // 全量落盘（定长 400 行）
            runCatching {
                val f = File(logDir(), "diag.txt")
                f.appendText("$line\n", Charsets.UTF_8)
                // 定期封顶（非每行读写，开销摊薄）：超限读头重写尾段
                trimCounter++
                if (trimCounter >= TRIM_EVERY) {
                    trimCounter = 0
                    // The file is read only on every 40th append, so it can reach 440 lines, and
                    // the rewrite then keeps the last 400.
                    val all = f.readLines(Charsets.UTF_8)
                    if (all.size > DIAG_KEEP) {
                        f.writeText(all.takeLast(DIAG_KEEP).joinToString("\n", postfix = "\n"), Charsets.UTF_8)
                    }
                }
            }
        }
        private fun record(line: String) {
            synchronized(bufLock) {
                bufLines.add(line); bufNext++
                if (bufLines.size > BUF_KEEP) { val d = bufLines.size - BUF_KEEP; repeat(d) { bufLines.removeAt(0) }; bufFloor += d }
            }
        }

        @Synchronized   // 与 log() 同一把锁
        fun logError(tag: String, e: Throwable) {
            // 错误也进实时缓冲
            Log.e(TAG, "$tag | ${e.message}", e)
            record("${lineFmt.format(Date())} ERROR $tag ${e.message}")
            runCatching {
                // The name has one-second resolution, so a second error with the same tag in the
                // same second overwrites this file.
                val f = File(logDir(), "err_${tag}_${nameFmt.format(Date())}.txt")
                f.writeText(
                    "${lineFmt.format(Date())} $tag\n${Log.getStackTraceString(e)}\n",
                    Charsets.UTF_8
                )
            }
        }
    }
}
