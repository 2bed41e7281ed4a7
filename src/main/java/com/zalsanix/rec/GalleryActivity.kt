/*
 * Shows the app's photos and recorded slices in a three-column grid, filtered by a kind tab. Each
 * load replaces the items list from MediaLib and installs a new adapter. Tapping a cell opens the
 * file while not selecting, and toggles it in the selected set while selecting. Delete and upload
 * act on a snapshot of that set from worker threads and report back through runOnUiThread.
 * Thumbnails and video durations arrive asynchronously and are written into a cell only if its
 * holder still shows the same file.
 */
package com.zalsanix.rec

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalsanix.rec.databinding.ActivityGalleryBinding
import com.zalsanix.rec.databinding.ItemMediaBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.Executors

/**
 * 本机相册：照片与录像分片的网格（新的在前），全部 / 照片 / 视频 三个标签，
 * 点开播放或查看；选择模式下可全选、删除、上传到 PC 接收端。
 */
class GalleryActivity : AppCompatActivity() {
    private lateinit var binding: ActivityGalleryBinding
    /**
     * The adapter reads this list directly. It is refilled on the UI thread inside load, just
     * before a new adapter is set.
     */
    private val items = ArrayList<MediaLib.Item>()
    /**
     * Null means all kinds, which is the "all" tab.
     */
    private var kind: MediaLib.Kind? = null
    private var selecting = false
    /**
     * Insertion-ordered set of chosen files. After every load it holds only files present in the
     * current items.
     */
    private val selected = LinkedHashSet<File>()
    // 视频时长读取较慢：单线程读，读过的记下
    private val durPool = Executors.newSingleThreadExecutor()
    /**
     * Cache of video durations in milliseconds. It is written only inside runOnUiThread blocks, so
     * the pool thread never touches it.
     */
    private val durations = HashMap<File, Long>()
    /**
     * Cell height and thumbnail size in pixels. For example, a 1080-pixel-wide screen with SPAN 3
     * gives 360.
     */
    private var thumbPx = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGalleryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        enterFullscreen()
        binding.root.fitSystemBars()

        thumbPx = resources.displayMetrics.widthPixels / SPAN
        binding.list.layoutManager = GridLayoutManager(this, SPAN)
        binding.btnBack.setOnClickListener { finish() }
        binding.tabAll.setOnClickListener { setKind(null) }
        binding.tabPhoto.setOnClickListener { setKind(MediaLib.Kind.PHOTO) }
        binding.tabVideo.setOnClickListener { setKind(MediaLib.Kind.VIDEO) }
        binding.btnSelect.setOnClickListener { setSelecting(!selecting) }
        binding.btnSelAll.setOnClickListener {
            // 已全选 → 全不选；否则全选当前标签下的全部
            if (items.isNotEmpty() && selected.size == items.size) selected.clear()
            else items.forEach { selected += it.file }
            // After a bulk change every row is rebound so its check mark and mask match the set.
            refreshSelection()
            binding.list.adapter?.notifyDataSetChanged()
        }
        binding.btnDeleteSel.setOnClickListener { confirmDelete() }
        binding.btnUploadPc.setOnClickListener { uploadSelected() }
        // This runs before load, while the list has no adapter yet, so it only sets the bar,
        // button text and counter.
        setSelecting(false)
        load()
    }

    override fun onResume() {
        super.onResume()
        // Returning from the viewer or from the recorder shows the current files.
        load()
    }

    override fun onDestroy() {
        durPool.shutdownNow()
        super.onDestroy()
    }

    private fun setKind(k: MediaLib.Kind?) {
        kind = k
        // The selection is dropped because Select all and the checks cover only the items of the
        // current tab.
        selected.clear()
        load()
    }

    private fun load() {
        items.clear()
        items += MediaLib.load(this, kind)
        // Files deleted elsewhere drop out of the selection.
        selected.retainAll(items.map { it.file }.toSet())
        binding.title.text = "${getString(R.string.gallery)}（${items.size}）"
        tab(binding.tabAll, kind == null)
        tab(binding.tabPhoto, kind == MediaLib.Kind.PHOTO)
        tab(binding.tabVideo, kind == MediaLib.Kind.VIDEO)
        binding.empty.isVisible = items.isEmpty()
        binding.list.isVisible = items.isNotEmpty()
        // A new adapter each time makes every row bind again from the refreshed list.
        binding.list.adapter = Adapter()
        refreshSelection()
    }

    private fun tab(b: Button, on: Boolean) {
        b.isSelected = on
        b.setTextColor(ContextCompat.getColor(this, if (on) R.color.accent else R.color.text_dim))
    }

    private fun setSelecting(on: Boolean) {
        selecting = on
        // Leaving selection mode forgets the choices, so the next selection starts empty.
        if (!on) selected.clear()
        binding.selectBar.isVisible = on
        binding.btnSelect.setText(if (on) R.string.cancel else R.string.select)
        refreshSelection()
        binding.list.adapter?.notifyDataSetChanged()
    }

    private fun refreshSelection() {
        binding.selCount.text = getString(R.string.selected_count, selected.size)
        // With an empty list this is false, so the button offers "select all" rather than "select
        // none".
        val all = items.isNotEmpty() && selected.size == items.size
        binding.btnSelAll.setText(if (all) R.string.select_none else R.string.select_all)
    }

    private fun open(m: MediaLib.Item) {
        runCatching {
            // The file is shared as a FileProvider content Uri with a read grant. Any failure is
            // only logged, and nothing opens.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", m.file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, if (m.kind == MediaLib.Kind.VIDEO) "video/mp4" else "image/jpeg")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.open)))
        }.onFailure { App.logError("gallery-open", it) }
    }

    /** 选择为空时提示，返回 false */
    private fun hasSelection(): Boolean {
        if (selected.isNotEmpty()) return true
        Toast.makeText(this, getString(R.string.nothing_selected), Toast.LENGTH_SHORT).show()
        return false
    }

    private fun confirmDelete() {
        if (!hasSelection()) return
        // The selection is copied now, so what gets deleted is what the dialog counted.
        val files = selected.toList()
        val one = files.size == 1
        MaterialAlertDialogBuilder(this)
            .setTitle(if (one) getString(R.string.delete_one) else getString(R.string.delete_many_title, files.size))
            .setMessage(if (one) getString(R.string.delete_hint, files[0].name) else getString(R.string.delete_multi_hint))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ -> runDelete(files) }
            .show()
    }

    private fun runDelete(files: List<File>) {
        val pd = android.app.ProgressDialog(this).apply {
            setCancelable(false)
            setMessage(getString(R.string.deleting))
        }
        pd.show()
        Thread {
            // Only deletes that return true are counted. For example, three files of which one is
            // already gone log "deleted 2/3".
            val n = files.count { it.delete() }
            App.log("Gallery", "deleted $n/${files.size}")
            runOnUiThread {
                pd.dismiss()
                Toast.makeText(this, getString(R.string.deleted_n, n), Toast.LENGTH_SHORT).show()
                // This clears the selection and hides the bar, then the reload removes the deleted
                // files from the grid.
                setSelecting(false)
                load()
            }
        }.start()
    }

    /** 选中项所在的文件夹（会话目录 / 照片日期目录）逐个上传到 PC 接收端 */
    private fun uploadSelected() {
        if (!hasSelection()) return
        val pcUrl = Settings.pcUploadUrl(this)
        if (pcUrl.isBlank()) {
            Toast.makeText(this, getString(R.string.upload_pc_noaddr), Toast.LENGTH_SHORT).show()
            return
        }
        // Uploads work by folder. For example, two slices in one session folder plus one photo
        // give two folders, and files without a parent are dropped.
        val dirs = selected.mapNotNull { it.parentFile }.distinct()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.upload_to_pc)
            .setMessage(getString(R.string.upload_gallery_confirm, selected.size, dirs.size, pcUrl))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.upload_pc_confirm) { _, _ -> runUpload(pcUrl, dirs) }
            .show()
    }

    private fun runUpload(pcUrl: String, dirs: List<File>) {
        val pd = android.app.ProgressDialog(this).apply {
            // The worker thread can't be stopped, so the dialog can't be dismissed by the user.
            setCancelable(false)
            setMessage(getString(R.string.upload_pc_finding))
        }
        pd.show()
        Thread {
            // The reachable base may differ from the stored address. A null result ends the upload
            // with a not-found message.
            val base = PcUploader.resolveWorkingUrl(this, pcUrl)
            if (base == null) {
                runOnUiThread {
                    pd.dismiss()
                    Toast.makeText(this, getString(R.string.upload_pc_notfound, pcUrl), Toast.LENGTH_LONG).show()
                }
                return@Thread
            }
            var ok = 0; var skipped = 0
            val failed = ArrayList<Pair<String, String>>()
            // Folders are uploaded one after another on this thread, and their ok, skipped and
            // failed results are summed.
            dirs.forEach { d ->
                val r = PcUploader.uploadDir(d, base) { done, total ->
                    runOnUiThread { pd.setMessage(getString(R.string.upload_pc_progress, done, total)) }
                }
                ok += r.ok; skipped += r.skipped; failed += r.failed
            }
            runOnUiThread {
                pd.dismiss()
                if (failed.isEmpty())
                    // The middle format argument of the success message is passed as 0.
                    Toast.makeText(this, getString(R.string.upload_pc_success, ok, 0, skipped), Toast.LENGTH_LONG).show()
                else {
                    // Only the first failure is shown, as name and message.
                    val (n, m) = failed.first()
                    Toast.makeText(this, getString(R.string.upload_pc_fail, "$n : $m"), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): VH {
            val b = ItemMediaBinding.inflate(layoutInflater, parent, false)
            // A fixed height of thumbPx, with grid cells a third of the width, gives roughly
            // square cells.
            b.root.layoutParams = b.root.layoutParams.apply { height = thumbPx }
            return VH(b)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val m = items[pos]
            val f = m.file
            h.file = f
            val video = m.kind == MediaLib.Kind.VIDEO
            // The previous image is cleared first, so a recycled cell does not show another file's
            // thumbnail while the new one loads.
            h.b.thumb.setImageDrawable(null)
            // Rows are recycled: a late thumbnail only lands if the holder still shows its file.
            MediaLib.loadThumb(f, m.kind, thumbPx) { bmp -> if (h.file == f && bmp != null) h.b.thumb.setImageBitmap(bmp) }
            h.b.badge.isVisible = video
            h.b.duration.isVisible = video
            h.b.duration.text = null
            if (video) {
                // A cached duration is shown at once. Otherwise the single-thread pool reads it
                // and then stores it on the UI thread.
                val known = durations[f]
                if (known != null) h.b.duration.text = Storage.elapsed(known)
                else durPool.execute {
                    val ms = MediaLib.durationMs(f)
                    // The text is set only if the holder still shows this file, because the row
                    // may have been rebound in the meantime.
                    runOnUiThread { durations[f] = ms; if (h.file == f) h.b.duration.text = Storage.elapsed(ms) }
                }
            }
            val sel = f in selected
            h.b.check.isVisible = selecting && sel
            h.b.mask.isVisible = selecting && sel
            h.b.root.setOnClickListener {
                if (!selecting) { open(m); return@setOnClickListener }
                // remove returns false when the file was not selected, and in that case it is
                // added, so each tap toggles it.
                if (!selected.remove(f)) selected += f
                // bindingAdapterPosition is used because the pos captured at bind time can be
                // stale by the time of the click.
                notifyItemChanged(h.bindingAdapterPosition)
                refreshSelection()
            }
        }
    }

    /**
     * file records which file the holder currently shows. Asynchronous thumbnail and duration
     * callbacks compare against it.
     */
    private class VH(val b: ItemMediaBinding) : RecyclerView.ViewHolder(b.root) { var file: File? = null }

    companion object { private const val SPAN = 3 }
}
