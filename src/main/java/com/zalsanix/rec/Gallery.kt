/*
 * Copies a recorded video or a photo from the app's storage into the shared MediaStore
 * collections, under an album folder inside Movies or Pictures, and leaves the source file where
 * it is. Both public functions pass their collection, MIME type and directory to insert. On API 29
 * and later, insert adds a pending row and streams the bytes into it. On older releases it copies
 * the file into the public directory and registers that path. Any exception is logged and becomes
 * a null Uri.
 */
package com.zalsanix.rec

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * 发布到系统相册（MediaStore）：录像进 Movies/MultiCam，照片进 Pictures/MultiCam。
 * 应用目录里的原文件保持不动，相册里是一份拷贝。
 * 10.0 起走 RELATIVE_PATH + IS_PENDING；之前拷到公共目录再按路径登记。
 */
object Gallery {
    private const val ALBUM = "MultiCam"

    fun publish(c: Context, video: File): Uri? =
        insert(c, video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", Environment.DIRECTORY_MOVIES)

    fun publishImage(c: Context, jpeg: File): Uri? =
        insert(c, jpeg, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", Environment.DIRECTORY_PICTURES)

    private fun insert(c: Context, f: File, collection: Uri, mime: String, dirType: String): Uri? = runCatching {
        // 各会话的分片都叫 seg_NNN.mp4：用存储根下的相对路径拼出相册里不重名的文件名
        val name = f.relativeToOrSelf(Storage.root(c)).path.replace(File.separatorChar, '_')
        val v = ContentValues().apply {
            // The display name is the file's path relative to the storage root with separators
            // joined by underscores. For example, root/S/0/seg_000.mp4 becomes "S_0_seg_000.mp4".
            // A file outside the root keeps its whole path, joined the same way.
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // MediaStore dates are in seconds, while lastModified is in milliseconds, so the value
            // is divided by 1000.
            put(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000)
        }
        val cr = c.contentResolver
        val uri: Uri?
        if (Build.VERSION.SDK_INT >= 29) {
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, "$dirType/$ALBUM")
            v.put(MediaStore.MediaColumns.IS_PENDING, 1)
            // If the insert returns null, the result is null and no bytes are written.
            uri = cr.insert(collection, v) ?: return@runCatching null
            cr.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
            // IS_PENDING is cleared only after the copy finishes, so other apps see the item only
            // once its content is complete.
            cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } else {
            val dst = File(File(Environment.getExternalStoragePublicDirectory(dirType), ALBUM), name)
            dst.parentFile?.mkdirs()
            // A file of the same name already in the album folder is overwritten.
            f.copyTo(dst, overwrite = true)
            // On these releases the row points at the copied public file through its absolute path
            // rather than receiving a stream.
            @Suppress("DEPRECATION")
            v.put(MediaStore.MediaColumns.DATA, dst.absolutePath)
            uri = cr.insert(collection, v)
        }
        App.log("Gallery", "${f.name} -> $uri")
        uri
    }.onFailure { App.logError("Gallery.publish", it) }.getOrNull()
}
