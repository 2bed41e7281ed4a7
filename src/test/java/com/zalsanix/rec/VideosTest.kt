package com.zalsanix.rec

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalsanix.rec.databinding.ItemFileBinding
import com.zalsanix.rec.databinding.ItemSessionBinding
import com.zalsanix.rec.stubs.servers.StubServers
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

/** The recordings screen: sessions and clips from Storage, deletes after confirmation, the PC address and upload. */
@RunWith(RobolectricTestRunner::class)
class VideosTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun clip(path: String) = File(Storage.root(app), path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1500)) }
    private fun open() = Robolectric.buildActivity(VideosActivity::class.java).setup().get().also { idle() }
    private fun VideosActivity.title() = findViewById<TextView>(R.id.title).text.toString()
    private fun VideosActivity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun VideosActivity.row(pos: Int): ItemSessionBinding {
        // Without a measure and layout pass the RecyclerView creates no holders, and
        // findViewHolderForAdapterPosition returns null.
        val l = findViewById<RecyclerView>(R.id.list).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
        idle(); return ItemSessionBinding.bind(l.findViewHolderForAdapterPosition(pos)!!.itemView)
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun answer(which: Int = DialogInterface.BUTTON_POSITIVE) { dialog().getButton(which).performClick(); idle() }

    @Test fun listsSessionsWithTheirClipsAndDeletesAClipThenASession() {
        val first = clip("20250301/143005_c3/seg_000.mp4")
        val second = clip("20250301/143005_c3/seg_001.mp4")
        clip("20250301/090000_c1/seg_000.mp4")
        val a = open()
        // The title counts sessions, not clips: three clips in two time folders give 2.
        assertEquals("录像（2 次）", a.title())
        // Of two sessions on the same day, the later time is row 0, and its title is built from
        // the day and time folder names.
        val r = a.row(0)
        assertEquals("03-01 14:30:05", r.name.text.toString())
        assertTrue(r.meta.text.startsWith("2 片"))
        assertEquals(listOf("seg_000.mp4", "seg_001.mp4"), (0 until r.files.childCount).map { ItemFileBinding.bind(r.files.getChildAt(it)).name.text.toString() })

        // Deleting the second clip removes only that file, and its session row then holds one
        // clip.
        ItemFileBinding.bind(r.files.getChildAt(1)).btnDel.performClick(); answer()
        assertFalse(second.exists())
        assertTrue(first.exists())
        assertEquals(1, a.row(0).files.childCount)

        // Deleting the session removes its whole folder; the other session moves to row 0 and the
        // count drops to 1.
        a.row(0).btnDel.performClick(); answer()
        assertFalse(first.parentFile!!.exists())
        assertEquals("录像（1 次）", a.title())
        assertEquals("03-01 09:00:00", a.row(0).name.text.toString())
    }

    @Test fun clearAllDeletesEverythingOnlyAfterConfirmation() {
        clip("20250301/143005_c3/seg_000.mp4")
        clip("20250302/100000_c1/seg_000.mp4")
        val a = open()
        // A negative answer keeps both sessions; only the positive one empties the tree, leaving
        // no file under the root.
        a.tap(R.id.btnClear); answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("录像（2 次）", a.title())
        a.tap(R.id.btnClear); answer()
        assertEquals("录像（0 次）", a.title())
        assertEquals(0, Storage.root(app).walkTopDown().count { it.isFile })
    }

    @Test fun thePcAddressDialogSavesTheAddress() {
        val a = open()
        a.tap(R.id.btnPcAddr)
        // The address is typed with spaces on both sides, and the saved setting must come back
        // trimmed; the dialog's only EditText is found by walking its decor view.
        dialog().window!!.decorView.all<EditText>().single().setText("  ${StubServers.PC_URL}  ")
        answer()
        assertEquals(StubServers.PC_URL, Settings.pcUploadUrl(app))
        assertEquals(a.getString(R.string.upload_pc_addr_saved, StubServers.PC_URL), ShadowToast.getTextOfLatestToast())
    }

    @Test fun uploadFromASessionRowSendsTheRecordingsToThePcReceiver() {
        val data = standIns()
        // Stored first, so the confirmation dialog names this address.
        Settings.setPcUploadUrl(app, StubServers.PC_URL)
        clip("20250301/143005_c3/seg_000.mp4")
        // a file at the top of the recordings folder (one in a sub-folder stops at relToPc's hidden pattern)
        val note = File(Storage.root(app), "note.json").apply { writeText("""{"n":2}""") }
        val a = open()
        a.row(0).btnUpload.performClick(); idle()
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains(StubServers.PC_URL))
        answer()
        // The result toast arrives only after the upload finishes, so the looper is pumped in real
        // time until any toast shows.
        assertTrue(pumpUntil(20.0) { ShadowToast.getTextOfLatestToast() != null })
        // The success text is formatted with counts 1, 0 and 0: the note is the one file sent.
        assertEquals(a.getString(R.string.upload_pc_success, 1, 0, 0), ShadowToast.getTextOfLatestToast())
        assertEquals(note.readText(), File(data, "pc/note.json").readText())
    }
}
