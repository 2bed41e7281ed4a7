/*
 * Filters a venue list as the user types. Each text change runs pickVenueQuery over the full item
 * list, which clears and refills the adapter in place.
 */
package com.zalsanix.rec

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter

// 搜索框输入变化 → 按关键字过滤场馆列表
public class VenueFilterWatcher(private val items: List<Pair<Int, String>>, private val adapter: ArrayAdapter<String>, private val activity: SettingsActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
    /**
     * Null text counts as an empty query, so every venue is listed.
     */
    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) { pickVenueQuery(items, adapter, activity, s?.toString() ?: "") }
    override fun afterTextChanged(s: Editable?) {}
}

/** 按关键字过滤场馆列表：名称含关键字（不分大小写）的行，每行 "名称  (#id)"；关键字为空列出全部。 */
internal fun pickVenueQuery(items: List<Pair<Int, String>>, adapter: ArrayAdapter<String>, activity: SettingsActivity, q: String) {
    val k = q.trim()
    adapter.clear()
    // The query is trimmed and matched against names without regard to case. For example, (5,
    // "North Hall") with " north " gives the row "North Hall  (#5)".
    adapter.addAll(items.filter { k.isEmpty() || it.second.contains(k, ignoreCase = true) }.map { "${it.second}  (#${it.first})" })
    adapter.notifyDataSetChanged()
}
