/*
 * Robolectric tests for Gallery's MediaStore publishing and for GalleryActivity's listing, tabs,
 * selection and deletion. Each test seeds one video slice and one newer photo into app storage.
 * The activity tests then drive the screen by clicking views and draining the main looper, because
 * list rebuilds, toasts and delete results arrive through posted work. The publish test records
 * what the shadow content resolver receives, so no real media provider is involved.
 */
package com.zalsanix.rec

import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.zalsanix.rec.databinding.ItemMediaBinding
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val app = RuntimeEnvironment.getApplication()

    /** One recorded slice (older) and one photo (newer), where the recorder puts them. */
    private fun seed(): Pair<File, File> {
        // The nested session folder path is what ends up inside the album display name.
        val seg = File(Storage.root(app), "20250301/20250301_3_M7/0/seg_000.mp4")
        seg.parentFile!!.mkdirs(); seg.writeBytes(ByteArray(2048) { it.toByte() })
        seg.setLastModified(1_700_000_000_000)
        val jpg = File(Storage.todayPhotoDir(app), "photo_101500.jpg")
        jpg.writeBytes(ByteArray(512) { 7 })
        // The photo is 100,000 ms newer than the slice, so the newest-first grid puts it at
        // position 0.
        jpg.setLastModified(1_700_000_100_000)
        return seg to jpg
    }

    /**
     * Runs everything queued on the main looper, including runOnUiThread blocks already posted by
     * worker threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): GalleryActivity {
        val a = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        idle(); return a
    }

    /**
     * A RecyclerView creates no view holders until it is measured and laid out, so each call lays
     * it out in a fixed 1080x1920 frame.
     */
    private fun GalleryActivity.list() = findViewById<RecyclerView>(R.id.list).also { it.measure(0, 0); it.layout(0, 0, 1080, 1920); idle() }
    private fun GalleryActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * The !! fails the test if that position has no laid-out holder.
     */
    private fun GalleryActivity.item(pos: Int) = ItemMediaBinding.bind(list().findViewHolderForAdapterPosition(pos)!!.itemView)

    @Test fun publishAndPublishImageReachTheAlbum() {
        val (seg, jpg) = seed()
        val cr = app.contentResolver
        val video = ByteArrayOutputStream(); val image = ByteArrayOutputStream()
        // Robolectric has no MediaProvider: an insert answers <collection>/<n>; catch what is written there.
        shadowOf(cr).registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), video)
        shadowOf(cr).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/2"), image)

        Gallery.publish(app, seg)
        Gallery.publishImage(app, jpg)

        val ins = shadowOf(cr).insertStatements
        // Exactly one insert per call, video first, each into its own collection.
        assertEquals(listOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ins.map { it.uri })
        val v = ins[0].contentValues; val i = ins[1].contentValues
        assertEquals("Movies/MultiCam", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("video/mp4", v.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Pictures/MultiCam", i.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", i.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // Slices of every session are named seg_NNN.mp4: the album name carries the session.
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).contains("20250301_3_M7"))
        // These byte checks can pass only because the streams were registered at the Uris the
        // shadow hands out for the first and second insert.
        assertTrue(seg.readBytes().contentEquals(video.toByteArray()))
        assertTrue(jpg.readBytes().contentEquals(image.toByteArray()))
        // Pending while the bytes are copied, released afterwards.
        assertEquals(1, v.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        // One update per publish, each clearing the pending flag.
        assertEquals(listOf(0, 0), shadowOf(cr).updateStatements.map { it.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING) })
    }

    @Test fun listsStorageNewestFirstAndFiltersByTab() {
        val (seg, _) = seed()
        val a = open()
        assertEquals(2, a.list().adapter!!.itemCount)
        assertFalse(a.findViewById<View>(R.id.empty).isVisible)
        // Newest first: the photo without the play badge, then the video with it.
        assertFalse(a.item(0).badge.isVisible)
        assertTrue(a.item(1).badge.isVisible)

        a.tap(R.id.tabPhoto)
        assertEquals(1, a.list().adapter!!.itemCount)
        assertFalse(a.item(0).badge.isVisible)
        a.tap(R.id.tabVideo)
        assertEquals(1, a.list().adapter!!.itemCount)
        assertTrue(a.item(0).badge.isVisible)

        seg.delete()
        // Tapping the current tab again runs setKind and load, which picks up the deleted slice.
        a.tap(R.id.tabVideo)
        assertTrue(a.findViewById<View>(R.id.empty).isVisible)
    }

    @Test fun deletingAConfirmedSelectionRemovesTheFiles() {
        val (seg, jpg) = seed()
        val a = open()
        a.tap(R.id.btnSelect)
        // Position 0 is the newer photo, so it becomes the single selected file.
        a.item(0).root.performClick(); idle()
        assertEquals(a.getString(R.string.selected_count, 1), a.findViewById<TextView>(R.id.selCount).text.toString())
        a.tap(R.id.btnDeleteSel)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion runs on a worker thread, and the toast posted from its runOnUiThread block
        // marks that it has finished. The wait is bounded by the 5.0 limit.
        pumpUntil(5.0) { ShadowToast.getLatestToast() != null }

        assertEquals(a.getString(R.string.deleted_n, 1), ShadowToast.getTextOfLatestToast())
        assertFalse(jpg.exists())
        // The unselected slice survives, and the reloaded grid has one row.
        assertTrue(seg.exists())
        assertEquals(1, a.list().adapter!!.itemCount)
    }

    @Test fun anActionWithoutSelectionSaysNothingSelected() {
        seed()
        val a = open()
        a.tap(R.id.btnSelect)
        a.tap(R.id.btnSelAll)
        assertEquals(a.getString(R.string.selected_count, 2), a.findViewById<TextView>(R.id.selCount).text.toString())
        assertTrue((0..1).all { a.item(it).check.isVisible && a.item(it).mask.isVisible })
        a.tap(R.id.btnSelAll)   // all selected → none
        assertTrue((0..1).none { a.item(it).check.isVisible || a.item(it).mask.isVisible })
        // hasSelection returns false first, so no confirm dialog is created.
        a.tap(R.id.btnDeleteSel)
        assertEquals(a.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())
        // The toast is reset so the next assertion reads the upload button's toast and not the one
        // left over from delete.
        ShadowToast.reset()
        a.tap(R.id.btnUploadPc)
        // Upload checks the selection before the PC address, so the message is the same whatever
        // address is stored.
        assertEquals(a.getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast())
    }
}
