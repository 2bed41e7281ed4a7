/*
 * Builds the list of local media and decodes square thumbnails for it. load collects videos from
 * every session folder that Storage reports and photos from the photo folder, then sorts them
 * newest first by file modification time. thumb decodes a photo at reduced size and turns it
 * upright using EXIF, or grabs a frame from a video, then crops the centre square and scales it to
 * px. loadThumb runs thumb on one background thread and passes the result back on the main looper.
 */
package com.zalsanix.rec

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

/**
 * 本机媒体库：列出录像会话里的视频与照片，并提供缩略图解码。
 * 缩略图在一个单线程池里解码，结果切回主线程回调。
 */
object MediaLib {

    enum class Kind { PHOTO, VIDEO }

    /**
     * timeMs holds the file's last-modified time, which is the sort key in load.
     */
    data class Item(
        val file: File,
        val kind: Kind,
        val sizeBytes: Long,
        val timeMs: Long,
    )

    /**
     * 扫描本机照片+视频，按时间倒序。[kind]=null 全部；只传 PHOTO/VIDEO 过滤。
     * 视频取自各会话目录，照片取自照片目录。
     */
    fun load(c: Context, kind: Kind? = null): List<Item> {
        val out = ArrayList<Item>()
        Storage.sessions(c).forEach { rec ->
            Storage.videos(rec).forEach { f ->
                if (kind == null || kind == Kind.VIDEO) {
                    out.add(Item(f, Kind.VIDEO, f.length(), f.lastModified()))
                }
            }
        }
        Storage.photos(c).forEach { f ->
            if (kind == null || kind == Kind.PHOTO) {
                out.add(Item(f, Kind.PHOTO, f.length(), f.lastModified()))
            }
        }
        /**
         * The sort is stable, so items with equal times keep their insertion order: videos first,
         * then photos.
         */
        out.sortByDescending { it.timeMs }
        return out
    }

    /** 取最新一条，全无返回 null。 */
    fun latest(c: Context): Item? = load(c).firstOrNull()

    /** 视频时长（毫秒）；读不到返回 0。 */
    fun durationMs(f: File): Long {
        val mmr = MediaMetadataRetriever()
        val ms = runCatching {
            mmr.setDataSource(f.absolutePath)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
        }.getOrDefault(0L)
        // Release runs in its own runCatching so a failure there cannot replace the duration
        // already read.
        runCatching { mmr.release() }
        return ms
    }

    /**
     * 取缩略图：中心正方形裁 → 缩到 [px]×[px]。
     *
     * 失败返回 null（损坏 / 权限拒绝等）。
     */
    fun thumb(f: File, kind: Kind, px: Int): Bitmap? {
        // Decode and crop failures are logged under separate tags; a null decode result skips the
        // crop and yields null.
        return runCatching { decodeSource(f, kind, px) }
            .onFailure { App.logError("thumb-decode", it) }
            .getOrNull()
            ?.let { runCatching { centerSquare(it, px) }.onFailure { e -> App.logError("thumb-crop", e) }.getOrNull() }
    }

    /** 异步取缩略图：单线程池解码，结果切回主线程回调。 */
    fun loadThumb(f: File, kind: Kind, px: Int, onDone: (Bitmap?) -> Unit) {
        // With one worker thread, thumbnails are decoded one at a time in request order.
        pool.execute {
            val b = thumb(f, kind, px)
            main.post { onDone(b) }
        }
    }

    // ─── 私有 ───
    private val pool = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private fun decodeSource(f: File, kind: Kind, px: Int): Bitmap? {
        if (kind == Kind.PHOTO) {
            val bm = decodePhoto(f, px) ?: return null
            // 按 EXIF 方向旋转，输出实际显示方向的位图，之后的裁方作用于真实画面中央。
            val deg = exifDegrees(f.absolutePath)
            if (deg == 0) return bm
            val m = Matrix().apply { postRotate(deg.toFloat()) }
            val rotated = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m, true)
            // createBitmap may return the same bitmap, which must then stay alive.
            if (rotated !== bm) bm.recycle()
            return rotated
        }
        return decodeVideoFrame(f)
    }

    /** 极简 EXIF 方向读取：只识别 6 / 3 / 8（旋转 90/180/270），其余当 0；解析失败 = 0。 */
    private fun exifDegrees(path: String): Int = runCatching {
        val o = ExifInterface(path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
        when (o) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }.getOrDefault(0)

    /**
     * 照片解码：先读尺寸，取 inSampleSize（2 的幂）让短边接近 [px]，省内存。
     */
    private fun decodePhoto(f: File, px: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        val shortSide = minOf(opts.outWidth, opts.outHeight)
        // For a 4000×3000 photo at px 256, 3000/256 = 11, and the highest power of two in 11 is 8,
        // so the short side decodes to 375. A photo smaller than px decodes at full size, and px
        // must be above zero.
        val sample = (shortSide / px).coerceAtLeast(1).let { Integer.highestOneBit(it) }
        val realOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(f.absolutePath, realOpts)
    }

    /** 视频预览帧：MediaMetadataRetriever 抽帧。 */
    private fun decodeVideoFrame(f: File): Bitmap? {
        val mmr = MediaMetadataRetriever()
        return runCatching {
            mmr.setDataSource(f.absolutePath)
            // 取第 1 秒；取不到再取第 0 帧
            mmr.getFrameAtTime(1_000_000L)
                ?: mmr.getFrameAtTime(0L)
        }.getOrNull().also { runCatching { mmr.release() } }
    }

    private fun centerSquare(src: Bitmap, px: Int): Bitmap {
        val side = minOf(src.width, src.height)
        val x = (src.width - side) / 2
        val y = (src.height - side) / 2
        // For a 640×480 frame, side is 480, x is 80 and y is 0, which keeps the middle 480×480.
        val sq = Bitmap.createBitmap(src, x, y, side, side)
        val out = Bitmap.createScaledBitmap(sq, px, px, true)
        // Only the intermediate square is recycled here; src stays with the caller.
        if (out !== sq) sq.recycle()
        return out
    }
}
