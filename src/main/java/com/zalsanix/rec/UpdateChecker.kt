/*
 * Checks a JSON feed for a newer build, downloads the package and hands it to the system
 * installer. check and download each run on their own thread and post every callback through a
 * main-looper Handler, so callers may touch views directly. A version code saved by markSkip is
 * filtered out by check. download writes a file that install then exposes through FileProvider.
 * Before install, canInstall and openInstallSetting handle the unknown-sources permission on API
 * 26 and later.
 */
package com.zalsanix.rec

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 应用内更新：读更新源 JSON → 比较版本号 → 下载 apk → 交给系统安装器。
 *
 * 更新源（GET [FEED_URL]）：
 *   {"versionCode": 12, "versionName": "1.2.0", "note": "更新说明", "url": "https://…/app.apk"}
 * 回调一律切回主线程。
 */
object UpdateChecker {
    // 更新源地址
    private const val FEED_URL = "https://update.example/multicam/update.json"
    private const val P = "update_cfg"
    private const val K_SKIP = "skip_code"   // 用户选「以后再说」跳过的版本号

    /**
     * Every callback, including progress, is delivered through this handler on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val note: String,
        val url: String,
    )

    /** 已装版本号 */
    @Suppress("DEPRECATION")
    private fun currentCode(c: Context): Int = c.packageManager.getPackageInfo(c.packageName, 0).versionCode

    /** 已装版本名 */
    fun currentName(c: Context): String = c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""

    /**
     * Only one skipped code is kept; a later call replaces the earlier one.
     */
    fun markSkip(c: Context, versionCode: Int) =
        c.getSharedPreferences(P, Context.MODE_PRIVATE).edit().putInt(K_SKIP, versionCode).apply()

    /**
     * 后台读更新源。有可装的新版 → (info, null)；已是最新或该版本被跳过 → (null, null)；
     * 读取失败 → (null, 错误信息)。
     */
    fun check(c: Context, cb: (UpdateInfo?, String?) -> Unit) {
        // The application context is captured so the worker thread does not keep an activity.
        val app = c.applicationContext
        Thread({
            try {
                val info = fetch()
                val skip = app.getSharedPreferences(P, Context.MODE_PRIVATE).getInt(K_SKIP, 0)
                val cur = currentCode(app)
                App.log("Update", "feed v${info.versionName}(${info.versionCode}) installed $cur skip $skip")
                // For example, with 11 installed, a feed code of 12 is offered unless the stored
                // skip code is 12. A feed code of 11 or lower gives null.
                val offer = if (info.versionCode > cur && info.versionCode != skip) info else null
                ui.post { cb(offer, null) }
            } catch (e: Exception) {
                App.log("Update", "check failed: ${e.message}")
                // Parse failures land here too, since getInt and getString reject a missing
                // versionCode or url key. An exception without a message reports its class name.
                ui.post { cb(null, e.message ?: e.javaClass.simpleName) }
            }
        }, "update-check").start()
    }

    private fun fetch(): UpdateInfo {
        val conn = URL(FEED_URL).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            val code = conn.responseCode
            // A non-2xx status becomes an IOException, so check reports it as, for example, "HTTP
            // 404".
            if (code !in 200..299) throw java.io.IOException("HTTP $code")
            // The whole body is read as UTF-8 and then parsed. The name and note default to empty
            // strings.
            val o = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            return UpdateInfo(
                versionCode = o.getInt("versionCode"),
                versionName = o.optString("versionName", ""),
                note = o.optString("note", ""),
                url = o.getString("url"),
            )
        } finally { conn.disconnect() }
    }

    /** 8.0 起安装 apk 需要用户允许「安装未知应用」 */
    fun canInstall(c: Context): Boolean =
        Build.VERSION.SDK_INT < 26 || c.packageManager.canRequestPackageInstalls()

    fun openInstallSetting(c: Context) {
        // Below API 26 there is no per-app setting, and canInstall already returns true there.
        if (Build.VERSION.SDK_INT < 26) return
        c.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${c.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * 下载 apk 到应用下载目录；[progress] 为百分比（变化时才回调），[done] 给出文件或错误信息。
     */
    fun download(c: Context, info: UpdateInfo, progress: (Int) -> Unit, done: (File?, String?) -> Unit) {
        // If the external downloads directory is unavailable, the file goes to Download under
        // internal storage.
        val dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(c.filesDir, "Download")
        Thread({
            // The file name comes from the version code, so downloading the same version again
            // overwrites the earlier file.
            val dst = File(dir, "update_${info.versionCode}.apk")
            try {
                dir.mkdirs()
                val conn = URL(info.url).openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 15_000
                    conn.readTimeout = 60_000
                    val code = conn.responseCode
                    if (code !in 200..299) throw java.io.IOException("HTTP $code")
                    // This is -1 when the server sends no length.
                    val total = conn.contentLengthLong
                    var got = 0L
                    var last = -1
                    conn.inputStream.use { input ->
                        dst.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                got += n
                                // 长度未知时不报进度
                                val p = if (total > 0) (got * 100 / total).toInt() else 0
                                // Progress is posted only when the percentage changes. With a
                                // known length that is at most 101 posts, 0 through 100; with an
                                // unknown length it is a single 0.
                                if (p != last) { last = p; ui.post { progress(p) } }
                            }
                        }
                    }
                } finally { conn.disconnect() }
                App.log("Update", "downloaded ${dst.name} ${dst.length()}")
                ui.post { done(dst, null) }
            } catch (e: Exception) {
                // The partial file is removed, so no truncated package is left behind for install.
                dst.delete()
                App.log("Update", "download failed: ${e.message}")
                ui.post { done(null, e.message ?: e.javaClass.simpleName) }
            }
        }, "update-download").start()
    }

    /** 交给系统安装器（FileProvider 授权读取） */
    fun install(c: Context, f: File) {
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.fileprovider", f)
        c.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-activity context start the installer, and the read grant gives
            // the installer access to the provider Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
