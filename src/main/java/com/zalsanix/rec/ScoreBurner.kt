/*
 * Draws a two-row score bar into a new ARGB bitmap whose size comes from the video width. The left
 * team always fills the top row and the right team the bottom row. One shared Paint is reused, and
 * its color, typeface and alignment are set again before each piece of drawing. The bar has a dark
 * rounded background and a gold score column on the right, with each row's name cut to the space
 * that is left.
 */
package com.zalsanix.rec

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/** 比分条：把当前比分画成一张位图，由 SliceRecorder 合成进录像左上角。 */
class ScoreBurner {

    /** 一帧比分。MatchApi 按场地左右填；比分条上左侧一队在上行、右侧一队在下行。 */
    data class ScoreData(
        val leftTeam: String = "",
        val leftPlayers: String = "",
        val leftScore: Int = 0,
        val rightTeam: String = "",
        val rightPlayers: String = "",
        val rightScore: Int = 0,
        val leftServing: Boolean = false,
        val rightServing: Boolean = false,
    ) {
        /**
         * The top and bottom accessors only alias the left and right fields.
         */
        val teamTop: String get() = leftTeam
        val teamBottom: String get() = rightTeam
        val playersTop: String get() = leftPlayers
        val playersBottom: String get() = rightPlayers
        val scoreTop: Int get() = leftScore
        val scoreBottom: Int get() = rightScore
        val serveBottom: Boolean get() = rightServing
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** 按视频宽度画两行比分条：队名（运动员）｜发球点｜比分。 */
    fun render(d: ScoreData, videoWidth: Int): Bitmap {
        // For example, a width of 1920 gives rowH 49, a bar width of 691, a score column of 83 and
        // a bitmap 98 pixels tall. A width of 400 computes 10, which is raised to the 16-pixel
        // minimum.
        val rowH = maxOf(16, videoWidth * 26 / 1000)
        val w = videoWidth * 36 / 100
        val bmp = Bitmap.createBitmap(w, rowH * 2, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val scoreW = rowH * 17 / 10
        paint.color = 0xCC101820.toInt()
        c.drawRoundRect(RectF(0f, 0f, w.toFloat(), rowH * 2f), rowH / 4f, rowH / 4f, paint)
        paint.color = 0xFFF2B705.toInt()
        // The gold score column spans both rows at the right edge.
        c.drawRect((w - scoreW).toFloat(), 0f, w.toFloat(), rowH * 2f, paint)
        paint.textSize = rowH * 0.62f
        val rows = listOf(
            Triple(d.teamTop.names(d.playersTop), d.scoreTop, d.leftServing),
            Triple(d.teamBottom.names(d.playersBottom), d.scoreBottom, d.rightServing),
        )
        rows.forEachIndexed { i, (name, score, serving) ->
            val base = rowH * i + rowH * 0.72f
            paint.typeface = Typeface.DEFAULT
            paint.color = Color.WHITE
            paint.textAlign = Paint.Align.LEFT
            val room = (w - scoreW - rowH * 1.2f)
            // breakText counts how many characters fit in room. A longer name is cut without an
            // ellipsis, which keeps space for the serve dot.
            val n = paint.breakText(name, true, room, null)
            c.drawText(name, 0, n, rowH * 0.3f, base, paint)
            // The serve dot sits just left of the score column, centred vertically in its row, and
            // is drawn in the white still set for the name.
            if (serving) c.drawCircle(w - scoreW - rowH * 0.45f, rowH * i + rowH / 2f, rowH * 0.16f, paint)
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.color = Color.BLACK
            paint.textAlign = Paint.Align.CENTER
            c.drawText(score.toString(), w - scoreW / 2f, base, paint)
        }
        return bmp
    }

    private fun String.names(players: String): String {
        val t = trim(); val p = players.trim()
        return when {
            // When both team and players are empty the row shows a dash. When both are present
            // they are joined by two spaces.
            t.isEmpty() -> p.ifEmpty { "—" }
            p.isEmpty() -> t
            else -> "$t  $p"
        }
    }
}
