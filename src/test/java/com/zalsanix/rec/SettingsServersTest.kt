package com.zalsanix.rec

import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.zalsanix.rec.stubs.servers.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Settings' searches against the judge station and the venue search stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsServersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The safe cast yields null while no alert dialog is up yet, so the polls below keep waiting
     * instead of failing.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as? AlertDialog

    @Test fun judgeSearchFillsTheAddressAndSyncsTheCourt() {
        standIns()
        // The stub judge reports court 7 and a station name.
        StubServers.judge("court" to 7, "name" to "一号裁判台")
        StubServers.announce(judge = true)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.btnSearchRecv).performClick()
        // Exactly one announced station must be listed.
        assertTrue(pumpUntil(10.0) { dialog()?.listView?.adapter?.count == 1 })
        val list = dialog()!!.listView
        assertTrue((list.adapter.getItem(0) as String).contains(StubServers.JUDGE_URL))
        list.performItemClick(null, 0, 0)
        assertEquals(StubServers.JUDGE_URL, Settings.recvUrl(app))
        // The court number arrives later from the judge, hence the wait instead of a direct check.
        assertTrue(pumpUntil(10.0) { Settings.courtNo(app) == 7 })
    }

    @Test fun venueSearchListsWhatMatches() {
        standIns()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.findViewById<android.view.View>(R.id.btnPickVenue).performClick()
        val root = dialog()!!.window!!.decorView
        // Typing into the dialog's search field starts the venue query.
        root.all<EditText>().first().setText("示例")
        val list = root.all<ListView>().first()
        assertTrue(pumpUntil(10.0) { list.adapter.count == 2 })
        // Entries read as name, two spaces and the venue id after #.
        assertEquals(listOf("示例羽毛球馆  (#87)", "示例体育中心  (#88)"), List(2) { list.adapter.getItem(it) })
        list.performItemClick(null, 1, 0)
        // Picking the second entry stores both its id 88 and its plain name, without the id
        // suffix.
        assertEquals(88, Settings.venueId(app))
        assertEquals("示例体育中心", Settings.venueName(app))
    }
}
