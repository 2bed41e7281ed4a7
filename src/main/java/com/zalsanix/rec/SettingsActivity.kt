/*
 * Drives the recorder's settings screen: every pick is written to Settings at once and the page
 * redraws from the stored values. The recording parameters in p are recomputed from mode and
 * quality tier. Side-mode seat numbers are kept in step with the referee side over the network.
 * Seat state flows one way: background threads call LanDiscovery (ports, reserve, heartbeat) and
 * write Settings and takenCams, then runOnUiThread calls rebuild, which re-renders every row from
 * Settings. A main-looper poll every 5 s renews the seat until onDestroy. The push target for
 * every seat call comes from a 60-second cache.
 */
package com.zalsanix.rec

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.zalsanix.rec.databinding.ActivitySettingsBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * 录制端设置页：选项点选即保存，录制中改动下次开录生效。
 * 机位号：0 = 未选机位，场边录制从 1 起占位。
 */
class SettingsActivity : AppCompatActivity() {

  /**
   * Inflated once in onCreate; every render method writes straight into its views, so none of them
   * may run before onCreate assigns it.
   */
  private lateinit var b: ActivitySettingsBinding
  /**
   * Current recording parameters; each mode or tier pick copies a new width, height, bitrate and
   * slice length into it and saves it immediately, keeping the existing fps.
   */
  internal lateinit var p: RecParams

  /**
   * Bound to the main looper, so the poll body runs on the UI thread and refreshTaken moves its
   * network call onto its own thread.
   */
  private val pollHandler = Handler(Looper.getMainLooper())
  private val pollRunnable = object : Runnable {
    // Re-posts itself every 5 s whether or not it refreshed, so polling only stops when onDestroy
    // removes it; a refresh happens only with a referee URL set and a non-main mode.
    override fun run() {
      // 场边录制且已连接裁判端时，定时刷新已占机位
      if (Settings.recvUrl(this@SettingsActivity).isNotBlank() && Settings.mode(this@SettingsActivity) != Settings.MODE_MAIN) refreshTaken()
      pollHandler.postDelayed(this, 5_000)
    }
  }

  // 推流目标（地址, token）缓存 60 秒，避免反复解析
  private var target: Pair<String, String> = "" to ""
  /**
   * Starts at 0, so the first pushTarget call always resolves instead of returning the empty pair.
   */
  private var targetAt = 0L
  /**
   * Returns the cached (address, token) while under 60,000 ms old; resolved at t=10,000, a call at
   * t=69,999 reuses it and one at t=70,000 resolves again. Also called from the background threads
   * of reserveCam and releaseNow.
   */
  private fun pushTarget(): Pair<String, String> {
    val now = System.currentTimeMillis()
    if (now - targetAt < 60_000) return target
    target = Settings.resolvePush(this)
    targetAt = now
    return target
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    b = ActivitySettingsBinding.inflate(layoutInflater)
    setContentView(b.root)
    enterFullscreen()
    b.root.fitSystemBars()

    // The normalized parameters are saved right away, so anything reading the stored settings sees
    // the same values as p.
    p = Settings.normalize(this)
    Settings.save(this, p)
    App.log("Settings", "caps=${CameraCaps.dump(this)}")

    b.path.text = "输出目录：${Storage.root(this).absolutePath}"
    // 录制中只作提示：改动下次开录生效
    if (intent.getBooleanExtra("recording", false)) b.hint.text = "录制中，改完下一次生效"
    b.btnBack.setOnClickListener { finish() }
    b.btnOpenDir.setOnClickListener { openRecDir() }
    b.btnUpdate.setOnClickListener { checkUpdate() }
    b.btnExit.setOnClickListener { exitApp() }
    b.btnExportLog.setOnClickListener { exportDiag() }
    // 搜索局域网内的裁判端
    b.btnSearchRecv.setOnClickListener { searchRecv() }
    // COS 备份开关（收到比赛开始指令后才开始传）
    b.btnCosBackup.setOnClickListener {
      // Flip the stored flag, then render from Settings, so the button always shows the saved
      // value rather than a local copy.
      val on = !Settings.cosBackupOn(this); Settings.setCosBackupOn(this, on)
      renderCosBackup()
      Toast.makeText(this, if (on) "已开：收到比赛开始指令后自动备份到 COS（本场已开始的话下一场生效）" else "已关：视频只存手机本地", Toast.LENGTH_LONG).show()
    }
    // 场馆：按名称搜索选择
    b.btnPickVenue.setOnClickListener { pickVenue() }
    // 网前画面合成进直播开关
    b.btnBurnNetfront.setOnClickListener {
      val on = !Settings.burnNetfront(this); Settings.setBurnNetfront(this, on); renderBurnNetfront()
      Toast.makeText(this, if (on) "已开：网前画面合成进直播（下次开录生效）" else "已关：直播画面保持干净", Toast.LENGTH_SHORT).show()
    }
    // 直推开关：开了就推（地址留空=自动发现接流服务器；想直推抖音再点「设置地址」填）
    b.btnDouyinPush.setOnClickListener {
      val on = !Settings.douyinPushOn(this); Settings.setDouyinPushOn(this, on); renderDouyin()
      Toast.makeText(this, if (on) {
        if (Settings.douyinPushUrl(this).isBlank()) "已开：推到接流服务器（地址留空=自动发现）；也可点「设置地址」直推抖音" else "已开：开播后画面直推填写地址"
      } else {
        "已关：不推 RTMP，只本地录制"
      }, Toast.LENGTH_SHORT).show()
    }
    b.btnDouyinUrl.setOnClickListener { showDouyinUrlDialog() }
    // 直播号：区分多台手机
    b.btnStreamNo.setOnClickListener { showStreamNoDialog() }
    // 接流服务器地址（跑 OBS 的那台电脑）
    b.btnStreamHost.setOnClickListener { showStreamHostDialog() }
    // 竖屏(9:16)录制：比分/网前随画面旋转。下次开录生效
    b.btnDouyinPortrait.setOnClickListener {
      val on = !Settings.douyinPortrait(this); Settings.setDouyinPortrait(this, on); renderDouyin()
      Toast.makeText(this, if (on) "已开：竖屏(9:16)录制，比分/网前随画面旋转（下次开录生效）" else "已关：横屏录制", Toast.LENGTH_SHORT).show()
    }

    // Render first so the page shows stored values while the referee sync runs on its own thread
    // and later triggers a rebuild.
    render()
    syncAndAssign()   // 进页面就同步场地号与机位占用
    // 每 5 秒轮询已占机位
    pollHandler.postDelayed(pollRunnable, 5_000)
    // 恢复保存的滚动位置
    if ((savedInstanceState?.getInt(K_SCROLL_Y, 0) ?: 0) != 0) {
      val savedY = savedInstanceState!!.getInt(K_SCROLL_Y, 0)
      b.root.post { b.root.scrollTo(0, savedY) }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // 保存滚动位置，重建后跳回
    outState.putInt(K_SCROLL_Y, b.root.scrollY)
  }

  /**
   * Removing the callback stops the 5-second poll, which would otherwise keep re-posting itself
   * against a destroyed activity.
   */
  override fun onDestroy() { super.onDestroy(); pollHandler.removeCallbacks(pollRunnable) }

  /** COS 备份开关与说明 */
  private fun renderCosBackup() {
    // The status wording reads CosBackup.isActive at render time, so it only changes when
    // something calls render or renderCosBackup again.
    val on = Settings.cosBackupOn(this)
    b.btnCosBackup.text = if (on) "开" else "关"
    b.btnCosBackup.alpha = if (on) 1f else 0.5f
    b.txtCosBackup.text = if (on) "已开启 · ${if (CosBackup.isActive) "备份进行中" else "等待比赛开始指令"}。COS 目录：multicam/日期/比赛/机位/第N局/，收尾会写 _清单.json。"
    else "关：视频只存手机本地（默认）。开：收到比赛开始指令后，按 日期/比赛/机位/第N局/ 传一份到 COS，后期整夹下载处理。有裁判端接片时不必开，省流量。"
  }

  /** 网前合成开关，仅主录制端显示 */
  private fun renderBurnNetfront() {
    // Outside main mode the button is hidden and the early return leaves its text and alpha
    // untouched.
    val main = Settings.mode(this) == Settings.MODE_MAIN
    b.btnBurnNetfront.visibility = if (main) View.VISIBLE else View.GONE
    if (!main) return
    val on = Settings.burnNetfront(this)
    b.btnBurnNetfront.text = if (on) "开" else "关"
    b.btnBurnNetfront.alpha = if (on) 1f else 0.5f
  }

  /**
   * Hides the whole push section outside main mode; otherwise it mirrors both toggles, the push
   * URL, the stream number and the stream host.
   */
  private fun renderDouyin() {
    val main = Settings.mode(this) == Settings.MODE_MAIN
    b.rowDouyinWrap.visibility = if (main) View.VISIBLE else View.GONE
    if (!main) return
    val on = Settings.douyinPushOn(this)
    b.btnDouyinPush.text = if (on) "开" else "关"
    b.btnDouyinPush.alpha = if (on) 1f else 0.5f
    val portrait = Settings.douyinPortrait(this)
    b.btnDouyinPortrait.text = if (portrait) "开" else "关"
    b.btnDouyinPortrait.alpha = if (portrait) 1f else 0.5f
    val url = Settings.douyinPushUrl(this)
    // A URL over 38 characters is cut: a 50-character URL shows its first 38 characters followed
    // by an ellipsis.
    b.txtDouyinUrl.text = if (url.isBlank()) "推流地址：自动（接流服务器 + 直播号）；点「设置地址」可改直推抖音"
      else "推流地址：${if (url.length > 38) url.take(38) + "…" else url}"
    // 直播号（当前生效 = 自定义优先，留空=按场地号默认）
    val effNo = Settings.streamNo(this)
    // A non-blank raw value means the user typed an override; Settings.streamNo returns the
    // effective number in both cases.
    val isOverride = Settings.streamNoRaw(this).isNotBlank()
    b.txtStreamNo.text = "直播号：$effNo${if (isOverride) "（自定义）" else "（默认，按场地号）"}"
    // 接流服务器：手动优先，其次自动发现的地址
    val manual = Settings.streamHostManual(this)
    val live = Settings.streamHostFast(this)
    val port = Settings.streamRtmpPort(this)
    // A manual host wins over the discovered one; either way the RTMP port from Settings is
    // appended, e.g. a host with port 1935 shows as host:1935.
    b.txtStreamHost.text = if (manual.isNotBlank()) "接流服务器：$manual:$port（手动）"
      else if (live.isNotBlank()) "接流服务器：$live:$port（自动/裁判端IP）"
      else "接流服务器：未发现（开录时自动扫网）"
  }

  /** 模式 / 机位 / 档次 / 场地号 / 球馆，点选即保存。 */
  private fun render() {
    // Called on every rebuild; every chip row, the spinner adapter and the status text are
    // recreated from Settings each time.
    renderBurnNetfront()
    renderDouyin()
    // ① 模式：切换后按新模式的档次重算参数并保存
    chips(b.rowMode, Settings.MODE_OPTIONS, Settings.mode(this)) { m ->
      Settings.setMode(this, m)
      // 进了场边模式就按当前机位占位
      val pm = if (m != Settings.MODE_MAIN) Settings.sideParams(Settings.sideRes(this)) else Settings.mainParams(Settings.mainRes(this), p.fps)
      // Only size, bitrate and slice length change; fps and other fields of p carry over.
      p = p.copy(width = pm.width, height = pm.height, bitrate = pm.bitrate, sliceSec = pm.sliceSec)
      Settings.save(this, p)
      // Entering a side mode immediately tries to reserve the saved seat, off the main thread
      // because reserveCam does network I/O.
      if (m != Settings.MODE_MAIN) Thread { reserveCam(Settings.camNo(this)) }.start()
      rebuild()
    }

    // ② 机位（仅场边模式）：已被别机占用的禁选；占位在后台线程
    val side = Settings.mode(this) != Settings.MODE_MAIN
    b.rowCamWrap.visibility = if (side) View.VISIBLE else View.GONE
    if (side) {
      val curCam = Settings.camNo(this)
      // Snapshot used only to grey out chips; chip index equals seat number, and index 0 means no
      // seat.
      val takenAll = takenCams           // 已被别机占用的机位（不含本机）
      // The tap handler re-checks takenCams, which a poll may have refreshed after these chips
      // were drawn.
      chips(b.rowCam, Settings.SIDE_CAM_OPTIONS, curCam, takenAll) { idx ->
          if (idx > 0 && takenCams.contains(idx)) { /* 已被别机占用，禁选 */ }
          else {
            Settings.lastCamPickAtMs = System.currentTimeMillis()
            Settings.setCamNo(this, idx)
            // 选 0 释放机位，否则后台占位
            if (idx == 0) {
              // Releasing sends a heartbeat for seat 0, so it also runs on a background thread.
              Thread { releaseNow() }.start()
              Toast.makeText(this, "已取消机位（归0）", Toast.LENGTH_SHORT).show()
            } else {
              Thread { reserveCam(idx) }.start()
              Toast.makeText(this, "已选场边机位 $idx", Toast.LENGTH_SHORT).show()
            }
            rebuild()
          }
        }
    }

    // ③ 档次：按模式使用场边或主录制端的档次表
    b.rowSideResWrap.visibility = View.VISIBLE
    run {
      val opts = if (side) Settings.SIDE_RES_OPTIONS else Settings.MAIN_RES_OPTIONS
      // indexOf gives -1 when the stored tier is not in the table; coercing to 0 shows the first
      // chip as selected.
      val cur = opts.indexOf(if (side) Settings.sideRes(this) else Settings.mainRes(this)).coerceAtLeast(0)
      chips(b.rowSideRes, opts, cur) { i ->
        if (side) {
          val pick = opts[i]
          val sp = Settings.sideParams(pick)
          Settings.setSideRes(this, pick)
          p = p.copy(width = sp.width, height = sp.height, bitrate = sp.bitrate, sliceSec = sp.sliceSec)
          Settings.save(this, p)
        } else {
          val pick = opts[i]
          val mp = Settings.mainParams(pick, p.fps)
          Settings.setMainRes(this, pick)
          p = p.copy(width = mp.width, height = mp.height, bitrate = mp.bitrate, sliceSec = mp.sliceSec)
          Settings.save(this, p)
        }
        rebuild()
      }
    }

    // ④ 场地号：手动选过就标记为手动，不再跟随裁判端
    val courtDefault = Settings.courtNo(this)
    // Spinner position is court number minus one: position 0 is court 1.
    val options = (1..Settings.MAX_COURT).map { "${it}号场" }
    val courtAdapter = ArrayAdapter(this, R.layout.spinner_court_item, options)
    courtAdapter.setDropDownViewResource(R.layout.spinner_court_dropdown)
    b.spinnerCourt.adapter = courtAdapter
    // Out-of-range stored courts are clamped, e.g. court 0 selects position 0; animate=false just
    // skips the scroll animation.
    b.spinnerCourt.setSelection((courtDefault - 1).coerceIn(0, Settings.MAX_COURT - 1), false)
    b.spinnerCourt.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>, v: View?, pos: Int, id: Long) {
        val picked = pos + 1
        // Only a pick that differs from the stored court saves anything, so a selection callback
        // for the already-stored court neither marks the court manual nor rebuilds.
        if (picked != Settings.courtNo(this@SettingsActivity)) {
          Settings.setCourtNo(this@SettingsActivity, picked)
          Settings.setCourtManual(this@SettingsActivity, true)   // 手动微调=锁定，不被裁判端覆盖
          Toast.makeText(this@SettingsActivity, "已选 ${picked}号场", Toast.LENGTH_SHORT).show()
          rebuild()
        }
      }
      override fun onNothingSelected(parent: AdapterView<*>) {}
    }

    // ⑤ 场馆：显示当前选的（空=默认球馆）
    val courtName = Settings.venueName(this)
    // A blank venue name shows the built-in default venue label instead.
    b.txtVenue.text = if (courtName.isBlank()) "球馆：默认 示例羽毛球馆" else "球馆：$courtName"

    renderStatus()
  }

  /** 状态行：角色/球馆/场地号/推流/比分 + 接收端连接状态 */
  private fun renderStatus() {
    val url = Settings.recvUrl(this)
    val cam = Settings.camNo(this)
    // Seat 0 is shown as "no seat chosen"; any other number is shown as camN.
    val role = if (Settings.mode(this) == Settings.MODE_MAIN) "主录制端"
      else if (cam == 0) "场边录制（未选机位）" else "场边录制（cam$cam）"
    val conn = if (url.isBlank()) "未连接" else "已连接 · $url"
    renderCosBackup()
    b.txtRecv.text = "接收端：$conn"
    b.txtStatus.text = buildString {
      append("角色：$role")
      append('\n')
      val courtName = Settings.venueName(this@SettingsActivity)
      if (courtName.isNotBlank()) { append("球馆：$courtName"); append('\n') }
      // The suffix shows whether the court number was locked by hand or came from the referee
      // side.
      append("场地号：${Settings.courtNo(this@SettingsActivity)}号场" + if (Settings.courtManual(this@SettingsActivity)) "（手动）" else "（裁判端下发）")
      append('\n')
      append("推流：${if (Settings.pushOn(this@SettingsActivity)) "推流中" else "已暂停"}")
      append('\n')
      append("比分：${if (Settings.burnScore(this@SettingsActivity)) "手机端烧录" else "不烧录"}")
      append('\n')
    }
  }

  /**
   * Builds one button per label and reports the tapped index; the selected chip and disabled chips
   * ignore taps.
   */
  private fun chips(row: LinearLayout, labels: List<String>, sel: Int, disabled: Set<Int> = emptySet(), onPick: (Int) -> Unit) {
    row.removeAllViews()
    labels.forEachIndexed { i, lb ->
      val isSel = i == sel
      // A disabled index that is also the current selection stays enabled and highlighted, so the
      // user's own seat is never greyed out.
      val isDis = disabled.contains(i) && !isSel
      val chip = Button(this).apply {
        text = lb; textSize = 13f
        // 去掉按钮默认最小宽/高
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        isEnabled = !isDis
        // Padding is scaled from dp to pixels: at density 3 the chip gets 42 px left and right and
        // 27 px top and bottom.
        val d = resources.displayMetrics.density
        setPadding((14 * d).toInt(), (9 * d).toInt(), (14 * d).toInt(), (9 * d).toInt())
        background = GradientDrawable().apply {
          shape = GradientDrawable.RECTANGLE; cornerRadius = 6 * d
          setColor(when { isSel -> Color.parseColor("#FF4FC3F7"); isDis -> Color.parseColor("#FF3A3A3A"); else -> Color.parseColor("#FF2E2E2E") })
        }
        setTextColor(when { isSel -> Color.BLACK; isDis -> Color.parseColor("#FF777777"); else -> Color.WHITE })
        setTypeface(typeface, if (isSel) Typeface.BOLD else Typeface.NORMAL)
        setOnClickListener {
          // Tapping the already-selected chip does nothing, so no save, toast or rebuild happens.
          if (isSel || isDis) return@setOnClickListener
          onPick(i)
          Toast.makeText(this@SettingsActivity, "已保存：$lb", Toast.LENGTH_SHORT).show()
          rebuild()
        }
      }
      // The 8 used for the end margin is in raw pixels, not scaled by density.
      row.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = 8 })
    }
  }

  /**
   * Rebuilding the rows can change the content height, so the scroll offset is captured first and
   * restored after the posted layout.
   */
  internal fun rebuild() { val keepY = b.root.scrollY; render(); b.root.post { b.root.scrollTo(0, keepY) } }

  /**
   * 从裁判端同步场地号与机位占用；场边模式下占住当前机位，被占则换第一个空闲位。
   * 在后台线程跑，结果回主线程刷新。
   */
  private fun syncAndAssign() {
    // Does nothing without a resolved push address. Otherwise it optionally takes the court from
    // the referee handshake, then queries seat state and updates the reset sequence and takenCams.
    // It then rebuilds and, in side mode, reserves or moves the seat.
    val url = Settings.recvUrl(this)
    val (ip, token) = pushTarget()
    if (ip.isBlank()) return
    Thread {
      // 只在用户没手动指定时跟随裁判端场地号
      if (url.isNotBlank() && !Settings.courtManual(this)) {
        // A handshake reporting court 0 or less is ignored and the stored court stays.
        LanDiscovery.handshake(url)?.let { res -> if (res.court > 0) Settings.setCourtNo(this, res.court) }
      }
      val court = Settings.courtNo(this)
      val devUuid = Settings.deviceId(this)
      val st = LanDiscovery.ports(ip, court, devUuid, token)
      if (st != null) {
        if (st.reset > Settings.resetSeq(this)) {   // reset 序号变大 = 裁判端重置了机位，清本机位
          Settings.setResetSeq(this, st.reset)
          if (Settings.camNo(this) > 0) Settings.setCamNo(this, 0)
        }
        // Our own seat is removed so it never appears disabled on this device.
        takenCams = st.taken.toSet() - Settings.camNo(this)
      }
      runOnUiThread { rebuild() }
      // Main mode only needs the court and taken list, so no seat is reserved.
      if (Settings.mode(this) == Settings.MODE_MAIN) return@Thread
      if (st == null) return@Thread
      val cam = Settings.camNo(this)
      // Seat 0 means no seat chosen, so there is nothing to reserve.
      if (cam <= 0) return@Thread
      // If our seat is taken by another device, move to the first free one. With no free seat, the
      // seat number stays and no reservation is sent.
      if (st.taken.contains(cam) && st.myCam != cam) {
        // The first free seat the server lists is taken; with an empty free list the current
        // number is kept.
        val another = st.free.firstOrNull()
        if (another != null) {
          Settings.setCamNo(this, another)
          LanDiscovery.reserve(ip, court, another, devUuid, token)
          runOnUiThread { Toast.makeText(this, "机位${cam}已被占用，已自动占空闲位 $another（${court}号场）", Toast.LENGTH_LONG).show(); rebuild() }
        }
      } else {
        LanDiscovery.reserve(ip, court, cam, devUuid, token)
      }
    }.start()
  }

  /** 已被别机占用的机位（不含本机）；主录制端为空 */
  private var takenCams: Set<Int> = emptySet()
  /** 场边模式下刷新已占机位，并续占本机位 */
  private fun refreshTaken() {
    // Main mode never shows seat chips, so the taken set is cleared and no request is made.
    if (Settings.mode(this) == Settings.MODE_MAIN) { takenCams = emptySet(); return }
    val (ip, token) = pushTarget()
    if (ip.isBlank()) return
    val court = Settings.courtNo(this)
    val devUuid = Settings.deviceId(this)
    Thread {
      // A failed query ends quietly and leaves takenCams as it was.
      val st = LanDiscovery.ports(ip, court, devUuid, token) ?: return@Thread
      // 裁判端重置了机位：清本机位并提示重选
      if (st.reset > Settings.resetSeq(this)) {
        Settings.setResetSeq(this, st.reset)
        if (Settings.camNo(this) > 0) Settings.setCamNo(this, 0)
        takenCams = emptySet()
        runOnUiThread { Toast.makeText(this, "裁判端已重置机位，请重新选号", Toast.LENGTH_LONG).show(); rebuild() }
        return@Thread
      }
      val myCam = Settings.camNo(this)
      // The taken set here is assigned on the UI thread together with the rebuild that draws it.
      runOnUiThread { takenCams = (st.taken.toSet() - myCam); rebuild() }
      // Renews only a real seat the server does not list as taken, which keeps our hold alive
      // between polls.
      if (myCam in 1..Settings.MAX_SIDE_CAM && !st.taken.contains(myCam))
        LanDiscovery.reserve(ip, court, myCam, devUuid, token)
    }.start()
  }
  /** 释放本机位（心跳上报机位 0），需在后台线程调用。 */
  private fun releaseNow() {
    val (ip, token) = pushTarget()
    if (ip.isBlank()) return
    LanDiscovery.heartbeat(ip, Settings.courtNo(this), 0, Settings.deviceId(this), token)
  }
  /** 占位，需在后台线程调用；撞号就换第一个空闲机位，结果回主线程刷新。 */
  private fun reserveCam(cam: Int) {
    val (ip, token) = pushTarget()
    if (ip.isBlank()) return
    val court = Settings.courtNo(this)
    val devUuid = Settings.deviceId(this)
    val st = LanDiscovery.reserve(ip, court, cam, devUuid, token) ?: return
    // On success the UI thread refreshes the taken seats, which also renews the seat.
    if (st.ok) { runOnUiThread { refreshTaken() }; return }
    // 占位失败：落到第一个空闲位补占（没给空闲列表时从 1–4 里取）
    val fallback = (if (st.free.isNotEmpty()) st.free else (1..Settings.MAX_SIDE_CAM) - takenCams - cam).firstOrNull() ?: cam
    Settings.setCamNo(this, fallback)
    // The result of this second reservation is not checked; the following refresh shows the real
    // state.
    LanDiscovery.reserve(ip, court, fallback, devUuid, token)
    runOnUiThread { Toast.makeText(this, "机位${cam}已被占用，已自动切到 $fallback", Toast.LENGTH_LONG).show(); refreshTaken() }
  }

  /** 扫描局域网搜索裁判端并选定；搜不到时转手动填写。 */
  private fun searchRecv() {
    Toast.makeText(this, "正在搜索裁判端…", Toast.LENGTH_SHORT).show()
    Thread {
      val found = LanDiscovery.scan(this, 4000L)
      runOnUiThread {
        if (found.isEmpty()) {
          Toast.makeText(this, "没搜到裁判端（确认同一 WiFi、裁判端已启动）", Toast.LENGTH_LONG).show()
          showManualRecv()   // 扫不到兜底手填
          return@runOnUiThread
        }
        // 每项显示名称与地址
        val items = found.map { f ->
          "${f.name.ifBlank { "裁判端" }}\n${f.url}"
        }.toTypedArray()
        // 白字深底的列表
        val textColor = ContextCompat.getColor(this, R.color.text)
        val panelColor = ContextCompat.getColor(this, R.color.panel)
        val adapter = RecvListAdapter(this, items, textColor, panelColor)
        MaterialAlertDialogBuilder(this)
          .setTitle("选择裁判端")
          .setAdapter(adapter) { d, w ->
            // 保存所选地址后同步场地与机位
            Settings.setRecvUrl(this, found[w].url)
            Toast.makeText(this, "正在对齐场地与机位…", Toast.LENGTH_SHORT).show()
            syncAndAssign()
            d.dismiss()
          }
          .show()
      }
    }.start()
  }

  /** 搜不到时手动填裁判端地址 */
  private fun showManualRecv() {
    val ed = EditText(this).apply {
      setText(Settings.recvUrl(this@SettingsActivity))
      hint = "http://192.168.1.20:6007"
      inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
    }
    MaterialAlertDialogBuilder(this)
      .setTitle("手动填裁判端地址").setView(ed)
      .setNegativeButton("取消", null)
      .setPositiveButton("保存") { _, _ ->
        Settings.setRecvUrl(this, ed.text.toString())
        Toast.makeText(this, "已保存：${Settings.recvUrl(this)}", Toast.LENGTH_SHORT).show()
        syncAndAssign()   // 对齐场地与机位
      }
      .show()
  }

  /** 直播号：区分多台手机。留空=默认(按场地号 C{n}M)；填了=覆盖。输入框跟深色主题 */
  private fun showStreamNoDialog() {
    // A blank entry, or the neutral button, clears the override so the stream number falls back to
    // the court-based default.
    val ed = EditText(this).apply {
      setText(Settings.streamNoRaw(this@SettingsActivity))
      hint = "如：A场-1号机（留空=默认 C${Settings.courtNo(this@SettingsActivity)}M）"
      setTextColor(Color.WHITE)
      setHintTextColor(Color.parseColor("#FF9C9C9C"))
      setBackgroundColor(Color.parseColor("#FF2A2A2A"))
    }
    MaterialAlertDialogBuilder(this)
      .setTitle("直播号（多台手机靠它区分）")
      .setMessage("推流地址 = rtmp://接流服务器:1935/live/<直播号>\nOBS 里也按这个直播号加媒体源。")
      .setView(ed)
      .setNegativeButton("取消", null)
      .setPositiveButton("保存") { _, _ ->
        Settings.setStreamNo(this, ed.text.toString())
        renderDouyin()
        Toast.makeText(this, "直播号：${Settings.streamNo(this)}（下次开录生效）", Toast.LENGTH_SHORT).show()
      }
      .setNeutralButton("恢复默认") { _, _ ->
        Settings.setStreamNo(this, "")
        renderDouyin()
        Toast.makeText(this, "已恢复默认：${Settings.streamNo(this)}", Toast.LENGTH_SHORT).show()
      }
      .show()
  }

  /** 接流服务器地址：跑 OBS 的那台电脑。填 IP 为手动；留空=自动发现。输入框跟深色主题 */
  private fun showStreamHostDialog() {
    // Storing a blank host switches back to discovery; the port shown comes from Settings, not
    // from the input.
    val ed = EditText(this).apply {
      setText(Settings.streamHostManual(this@SettingsActivity))
      hint = "留空 = 自动发现；或填 IP，如 192.168.0.105"
      inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
      setTextColor(Color.WHITE)
      setHintTextColor(Color.parseColor("#FF9C9C9C"))
      setBackgroundColor(Color.parseColor("#FF2A2A2A"))
    }
    MaterialAlertDialogBuilder(this)
      .setTitle("接流服务器地址（跑 OBS 的那台电脑）")
      .setMessage("★ 留空 = 自动发现（推荐）。填死只在自动发现不到时才需要。\n与「裁判端地址」无关：裁判端只负责取帧/比分。")
      .setView(ed)
      .setNegativeButton("取消", null)
      .setPositiveButton("保存") { _, _ ->
        Settings.setStreamHost(this, ed.text.toString())
        renderDouyin()
        val manual = Settings.streamHostManual(this)
        if (manual.isBlank()) Toast.makeText(this, "已设为自动发现", Toast.LENGTH_SHORT).show()
        else Toast.makeText(this, "已保存：$manual:${Settings.streamRtmpPort(this)}（下次开录生效）", Toast.LENGTH_SHORT).show()
      }
      .setNeutralButton("清空") { _, _ ->
        Settings.setStreamHost(this, "")
        renderDouyin()
        Toast.makeText(this, "已清空，改为自动发现", Toast.LENGTH_SHORT).show()
      }
      .show()
  }

  /**
   * 抖音第三方推流地址。保存前去掉首尾空白；不以 rtmp:// 开头只提示，不拦截保存。输入框跟深色主题。
   */
  private fun showDouyinUrlDialog() {
    val ed = EditText(this).apply {
      setText(Settings.douyinPushUrl(this@SettingsActivity)); hint = "rtmp://push-rtmp-live.douyin.com/thirdparty/stream-xxxx?auth=..."
      inputType = android.text.InputType.TYPE_TEXT_VARIATION_URI
      setTextColor(Color.WHITE)
      setHintTextColor(Color.parseColor("#FF9C9C9C"))
      setBackgroundColor(Color.parseColor("#FF2A2A2A"))
    }
    MaterialAlertDialogBuilder(this)
      .setTitle("抖音推流地址（第三方推流）")
      .setView(ed)
      .setNegativeButton("取消", null)
      .setPositiveButton("保存") { _, _ ->
        val v = ed.text.toString().trim()
        Settings.setDouyinPushUrl(this, v); renderDouyin()
        if (v.isBlank()) Toast.makeText(this, "已清空抖音推流地址", Toast.LENGTH_SHORT).show()
        else if (!v.startsWith("rtmp://", true)) Toast.makeText(this, "地址应以 rtmp:// 开头，请核对", Toast.LENGTH_LONG).show()
        else Toast.makeText(this, "已保存抖音推流地址（开播后生效）", Toast.LENGTH_SHORT).show()
      }
      .show()
  }

  /**
   * 场馆选择：输入名称联网搜索，列表点选后保存 venueId + 名称。
   */
  private fun pickVenue() {
    // Every text change starts a search; tapping a result stores both venue id and name and
    // rebuilds the page.
    val ed = EditText(this).apply {
      hint = "输入球馆名搜索（如：示例）"
      inputType = android.text.InputType.TYPE_CLASS_TEXT
      setTextColor(Color.WHITE)
      setHintTextColor(Color.parseColor("#FF9C9C9C"))
      setBackgroundColor(Color.parseColor("#FF2A2A2A"))
    }
    val list = ListView(this).apply {
      layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        (320 * resources.displayMetrics.density).toInt())
    }
    // Kept index-aligned with the adapter rows, so a row position can be used directly to look up
    // the venue.
    val data: MutableList<Pair<Int, String>> = mutableListOf()   // 搜索结果：球馆 id 与名称
    val adapter = ArrayAdapter<String>(this, R.layout.list_item_dark, mutableListOf())
    list.adapter = adapter

    val box = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(40, 20, 40, 10)
      addView(ed); addView(list)
    }
    val dlg = MaterialAlertDialogBuilder(this)
      .setTitle("选择球馆").setView(box)
      .setNegativeButton("取消", null)
      .show()

    fun fetchVenues(q: String) {
      // 关键词为空直接清列表
      if (q.isBlank()) { data.clear(); adapter.clear(); return }
      Thread {
        try {
          val url = URL("https://venues.example/reconline/venues?q=" + URLEncoder.encode(q, "UTF-8") + "&limit=30")
          val conn = url.openConnection() as HttpURLConnection
          conn.connectTimeout = 8000; conn.readTimeout = 8000
          // A non-2xx response yields empty text, and JSONObject("") throws, so the catch below
          // only logs and the list keeps its old rows.
          val text = if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().use { it.readText() } else ""
          conn.disconnect()
          val arr = JSONObject(text).optJSONArray("venues") ?: JSONArray()
          val found = ArrayList<Pair<Int, String>>()
          for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // optInt and optString fall back to 0 and an empty string when a venue lacks id or
            // name.
            found.add(o.optInt("id") to o.optString("name"))
          }
          // data is replaced on the main thread together with the rows, so a tap reads the venue
          // its row shows. Each row shows "name  (#id)", for example "Hall  (#12)".
          runOnUiThread { data.clear(); data.addAll(found); adapter.clear(); adapter.addAll(data.map { "${it.second}  (#${it.first})" }); adapter.notifyDataSetChanged() }
        } catch (e: Throwable) {
          App.log("Settings", "venue query err: ${e.message}")
        }
      }.start()
    }

    ed.addTextChangedListener(object : android.text.TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: android.text.Editable?) { fetchVenues(s.toString().trim()) }
    })
    // 已选过球馆时先用它搜一次
    val seedKeyword = Settings.venueName(this)
    // A previously chosen venue name seeds the box so its results show on opening.
    if (seedKeyword.isNotBlank()) { ed.setText(seedKeyword); fetchVenues(seedKeyword) }

    list.setOnItemClickListener { _, _, pos, _ ->
      if (pos >= data.size) return@setOnItemClickListener
      val (id, name) = data[pos]
      Settings.setVenueId(this, id); Settings.setVenueName(this, name)
      dlg.dismiss()
      Toast.makeText(this, "已选球馆：$name", Toast.LENGTH_SHORT).show()
      rebuild()
    }
  }

  /**
   * 把最新一次录制复制到「本次录制_」目录（先删掉旧的），再尝试用文件管理器打开；
   * 打不开则进视频列表并提示用数据线 MTP 访问。
   */
  private fun openRecDir() {
    // The first session from Storage is treated as the latest; with none, only a toast is shown.
    val latest = Storage.sessions(this).firstOrNull()
    if (latest == null) { Toast.makeText(this, "还没有录制", Toast.LENGTH_SHORT).show(); return }
    val root = Storage.root(this)
    // The copy can be gigabytes of video, so it runs off the main thread; the folder opens after it.
    Thread {
      // Old copies are deleted first so only one snapshot folder exists; delete failures are
      // swallowed.
      root.listFiles()?.filter { it.isDirectory && it.name.startsWith("本次录制_") }
        ?.forEach { runCatching { it.deleteRecursively() } }
      val dst = File(root, "本次录制_${latest.name}")
      dst.mkdirs()
      // Only top-level files are copied, overwriting same-named files; each failed copy is skipped
      // silently.
      latest.listFiles()?.filter { it.isFile }?.forEach { f -> runCatching { f.copyTo(File(dst, f.name), true) } }
      val dstPath = "${root.absolutePath}/本次录制_${latest.name}"
      runOnUiThread {
        try {
          // If no app can open the folder URI, the catch logs it and falls back to the in-app
          // video list with the path in a toast.
          val share = FileProvider.getUriForFile(this, "$packageName.fileprovider", dst)
          startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(share, "vnd.android.document/directory")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
          })
          Toast.makeText(this, "已打开：$dstPath", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
          App.logError("openDir", e)
          startActivity(Intent(this, VideosActivity::class.java))
          Toast.makeText(this, "文件管理器看不到应用目录，请用数据线 MTP 访问：$dstPath", Toast.LENGTH_LONG).show()
        }
      }
    }.start()
  }

  /** 导出诊断日志：用系统分享面板发出去 */
  private fun exportDiag() {
    val f = File(App.logDir(), "diag.txt")
    // A missing or zero-length log produces only a toast, not an empty share.
    if (!f.exists() || f.length() == 0L) { Toast.makeText(this, "暂无诊断日志", Toast.LENGTH_SHORT).show(); return }
    try {
      val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", f)
      startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }, "导出诊断日志"))
    } catch (e: Exception) { App.logError("exportDiag", e); Toast.makeText(this, "导出失败：${e.message}", Toast.LENGTH_LONG).show() }
  }

  /**
   * 手动检查更新：没新版给明确提示；有新版弹窗支持跳过 / 下载安装。
   */
  private fun checkUpdate() {
    // An error takes precedence; a null info with no error means no newer version.
    Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show()
    UpdateChecker.check(this) { info, err ->
      if (err != null) { Toast.makeText(this, "检查失败：$err", Toast.LENGTH_LONG).show(); return@check }
      if (info == null) { Toast.makeText(this, "已是最新版本 v${UpdateChecker.currentName(this)}", Toast.LENGTH_LONG).show(); return@check }
      showUpdateDialog(info)
    }
  }

  private fun showUpdateDialog(info: UpdateChecker.UpdateInfo) {
    MaterialAlertDialogBuilder(this)
      .setTitle("发现新版本 v${info.versionName}")
      .setMessage(info.note.ifBlank { "前往安装新版本？" })
      .setNegativeButton("以后再说") { _, _ -> UpdateChecker.markSkip(this, info.versionCode) }
      .setPositiveButton("下载并安装") { _, _ -> doUpdate(info) }
      .show()
  }

  private fun doUpdate(info: UpdateChecker.UpdateInfo) {
    // Without install permission the user is sent to the system setting and no download starts.
    if (!UpdateChecker.canInstall(this)) {
      Toast.makeText(this, "请先在设置里允许「安装未知应用」", Toast.LENGTH_LONG).show()
      UpdateChecker.openInstallSetting(this)
      return
    }
    // The dialog cannot be cancelled; progress and completion callbacks are posted to the UI
    // thread before touching it.
    val pd = ProgressDialog(this).apply { setMessage("下载中… 0%"); setCancelable(false) }
    pd.show()
    UpdateChecker.download(this, info, { p ->
      runOnUiThread { pd.setMessage("下载中… $p%") }
    }, { f, err ->
      runOnUiThread { UpdateDownloadDone(pd, this)(f, err) }
    })
  }

  /** 退出前弹确认框，确认后结束全部页面并结束进程。 */
  private fun exitApp() {
    // Confirming finishes every activity in the task, then kills the process.
    MaterialAlertDialogBuilder(this)
      .setTitle("退出应用？")
      .setMessage("确定要退出吗？")
      .setNegativeButton("取消", null)
      .setPositiveButton("退出") { _, _ ->
        finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
      }
      .show()
  }

  /**
   * Bundle key for the scroll offset saved in onSaveInstanceState and read back in onCreate.
   */
  companion object { private const val K_SCROLL_Y = "scroll_y" }
}
