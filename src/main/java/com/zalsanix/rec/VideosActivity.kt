/*
 * Shows recorded sessions, each a directory from Storage together with its video files, and lets
 * the user play a clip, delete a clip, a session or everything, and send recordings to a PC. The
 * shared items list holds the session directories. load refills it and builds a new adapter that
 * reads it, and it runs on create, on resume and after every delete so the rows and size totals
 * stay current. Uploading goes from uploadDir, which asks for a PC address only when none is
 * saved, to startUpload, which collects every file under the storage root and asks for
 * confirmation. runUpload then does the network work on a worker thread.
 */
package com.zalsanix.rec

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalsanix.rec.databinding.ActivityVideosBinding
import com.zalsanix.rec.databinding.ItemFileBinding
import com.zalsanix.rec.databinding.ItemSessionBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

class VideosActivity : AppCompatActivity() {
    private lateinit var binding: ActivityVideosBinding
    /**
     * Session directories in display order; the adapter indexes into this list directly, so it
     * must only change inside load, followed by a new adapter.
     */
    private val items = ArrayList<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideosBinding.inflate(layoutInflater)
        setContentView(binding.root)
        enterFullscreen()
        binding.root.fitSystemBars()

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.btnBack.setOnClickListener { finish() }
        binding.btnClear.setOnClickListener { confirmClear() }
        binding.btnPcAddr.setOnClickListener { askPcUrl() }
        load()
    }

    /**
     * Reloading here means files added or removed while the screen was in the background appear
     * when it returns.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * Builds a fresh adapter instead of notifying the old one, so bound rows never point at stale
     * indexes after the list is cleared and refilled.
     */
    private fun load() {
        items.clear()
        items += Storage.sessions(this)
        binding.title.text = "录像（${items.size} 次）"
        binding.list.adapter = Adapter()
        // The button total uses Storage.sizeOf per session, while each row adds up only its video
        // lengths, so the two figures may use different counting.
        val total = items.sumOf { Storage.sizeOf(it) }
        binding.btnClear.text = "清空全部（${Storage.human(total)}）"
    }

    /**
     * The authority must match the FileProvider declared as "<package>.fileprovider", and the read
     * grant lets the external player open the content URI. getUriForFile throws for paths outside
     * the provider's roots and startActivity throws when no app handles video/mp4; both are caught
     * and logged.
     */
    private fun play(f: File) {
        runCatching {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "video/mp4")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        }.onFailure { App.logError("play", it) }
    }

    private fun delFile(f: File) {
        MaterialAlertDialogBuilder(this)
            .setTitle("删除这一片？")
            .setMessage(f.name)
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> f.delete(); load() }
            .show()
    }

    private fun delSession(dir: File) {
        MaterialAlertDialogBuilder(this)
            .setTitle("删除整组录像？")
            .setMessage("${Storage.prettyName(dir)}，共 ${Storage.videos(dir).size} 片")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ -> dir.deleteRecursively(); load() }
            .show()
    }

    private fun confirmClear() {
        // With nothing listed there is nothing to clear, so no dialog is shown.
        if (items.isEmpty()) return
        MaterialAlertDialogBuilder(this)
            .setTitle("清空全部录像？")
            .setMessage("本机所有录像都会被删除，不可恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ -> Storage.root(this).deleteRecursively(); load() }
            .show()
    }

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): VH {
            return VH(ItemSessionBinding.inflate(layoutInflater, parent, false))
        }

        override fun getItemCount() = items.size

        /**
         * For a session with 3 clips totalling 12 MB, meta reads "3 片 · " plus Storage.human of
         * that byte count.
         */
        override fun onBindViewHolder(h: VH, pos: Int) {
            val d = items[pos]
            val files = Storage.videos(d)
            val size = files.sumOf { it.length() }
            h.binding.name.text = Storage.prettyName(d)
            h.binding.meta.text = "${files.size} 片 · ${Storage.human(size)}"
            // Row holders are recycled, so the previous session's file rows must be cleared or
            // they would pile up under the new ones.
            h.binding.files.removeAllViews()
            files.forEach { f ->
                val child = ItemFileBinding.inflate(layoutInflater, h.binding.files, false)
                child.name.text = f.name
                child.size.text = Storage.human(f.length())
                child.root.setOnClickListener { play(f) }
                child.btnDel.setOnClickListener { delFile(f) }
                h.binding.files.addView(child.root)
            }
            h.binding.btnDel.setOnClickListener { delSession(d) }
            h.binding.btnUpload.setOnClickListener { uploadDir(d) }
        }
    }

    private fun uploadDir(sessionDir: File) {
        // 没设 PC 地址时先弹输入框，让用户填；填完后直接触发上传
        if (Settings.pcUploadUrl(this).isBlank()) {
            // askPcUrl passes back the trimmed text even when it is blank, which is why the blank
            // case shows the no-address message here.
            askPcUrl { url ->
                if (url.isNotBlank()) {
                    Settings.setPcUploadUrl(this, url)
                    startUpload()
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.upload_pc_noaddr),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            return
        }
        startUpload()
    }

    /**
     * With no callback, as from the address button, the dialog only saves a non-blank entry. A
     * blank OK keeps the old address unchanged but still calls onConfirm.
     */
    private fun askPcUrl(onConfirm: ((String) -> Unit)? = null) {
        val input = android.widget.EditText(this).apply {
            setText(Settings.pcUploadUrl(this@VideosActivity))
            hint = getString(R.string.upload_pc_addr_hint)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            setTextColor(android.graphics.Color.WHITE)
            setHintTextColor(android.graphics.Color.parseColor("#FF9C9C9C"))
            setBackgroundColor(android.graphics.Color.parseColor("#FF2A2A2A"))
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.upload_pc_addr_title)
            .setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val v = input.text.toString().trim()
                if (v.isNotBlank()) {
                    Settings.setPcUploadUrl(this, v)
                    Toast.makeText(
                        this,
                        getString(R.string.upload_pc_addr_saved, v),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                onConfirm?.invoke(v)
            }
            .show()
    }

    private fun startUpload() {
        val pcUrl = Settings.pcUploadUrl(this)
        if (pcUrl.isBlank()) {
            Toast.makeText(this, getString(R.string.upload_pc_noaddr), Toast.LENGTH_SHORT).show()
            return
        }
        // Collects every file under the storage root, not only one session, and the confirm dialog
        // shows that count with the address.
        val all = PcUploader.collectFiles(Storage.root(this))
        if (all.isEmpty()) {
            Toast.makeText(this, getString(R.string.upload_pc_empty), Toast.LENGTH_SHORT).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.upload_to_pc)
            .setMessage(getString(R.string.upload_all_confirm, all.size, pcUrl))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> runUpload(pcUrl) }
            .show()
    }

    private fun runUpload(pcUrl: String) {
        // The dialog cannot be cancelled, so the screen stays blocked until the worker thread
        // dismisses it on either the not-found path or after uploadAll.
        val pd = android.app.ProgressDialog(this).apply {
            setCancelable(false)
            setMessage(getString(R.string.upload_pc_progress, 0, 0))
        }
        pd.show()
        Thread {
            // Runs on the worker thread because it may contact the network; a null result means no
            // usable address was found and nothing is uploaded.
            val base = PcUploader.resolveWorkingUrl(this, pcUrl)
            if (base == null) {
                runOnUiThread {
                    pd.dismiss()
                    Toast.makeText(
                        this,
                        getString(R.string.upload_pc_notfound, pcUrl),
                        Toast.LENGTH_LONG
                    ).show()
                }
                return@Thread
            }
            val r = PcUploader.uploadAll(
                this,
                base
            ) { done, total ->
                runOnUiThread { pd.setMessage(getString(R.string.upload_pc_progress, done, total)) }
            }
            runOnUiThread {
                pd.dismiss()
                if (r.failed.isEmpty())
                    Toast.makeText(
                        this, getString(R.string.upload_pc_success, r.ok, r.failed.size, r.skipped), Toast.LENGTH_LONG
                    ).show()
                else {
                    // Only the first failure is reported, as "name : message", even when several
                    // files failed.
                    val (n, m) = r.failed.first()
                    Toast.makeText(this, getString(R.string.upload_pc_fail, "$n : $m"), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Holds the session row binding so onBindViewHolder can reach its views without searching for
     * them.
     */
    private class VH(val binding: ItemSessionBinding) : RecyclerView.ViewHolder(binding.root)
}
