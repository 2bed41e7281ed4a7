/*
 * Renders each string as a plain text row with the given text and background color ints and a 15sp
 * size, and adds extra vertical padding.
 */
package com.zalsanix.rec

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class RecvListAdapter(activity: SettingsActivity, ss: Array<String>, private val itemTxt: Int, private val rowBg: Int) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, ss) {
    override fun getView(p: Int, cv: View?, parent: ViewGroup): View {
        val v = super.getView(p, cv, parent) as TextView
        v.setTextColor(itemTxt); v.textSize = 15f; v.setBackgroundColor(rowBg)
        // 扩大可点行高
        if (cv == null) v.setPadding(v.paddingLeft, v.paddingTop + 28, v.paddingRight, v.paddingBottom + 28)
        return v
    }
}
