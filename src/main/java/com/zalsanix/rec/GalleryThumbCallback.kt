/*
 * Shows an asynchronously loaded thumbnail on the gallery button, but only if no newer request has
 * changed activity.thumbSeq since seq was captured.
 */
package com.zalsanix.rec

import android.graphics.Bitmap
import com.zalsanix.rec.databinding.ActivityMainBinding

internal class GalleryThumbCallback(
    private val seq: Int,
    private val activity: MainActivity,
) : (Bitmap?) -> Unit {
    override fun invoke(b: Bitmap?) {
        if (seq != activity.thumbSeq) return
        // A null bitmap restores the default gallery icon.
        if (b != null) activity.b.btnGallery.setImageBitmap(b)
        else activity.b.btnGallery.setImageResource(R.drawable.ic_gallery)
    }
}
