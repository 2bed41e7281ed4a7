/*
 * Tests of the settings screen's two buttons that hand files to other apps through the
 * FileProvider. tap() resets the provider's cached roots, builds the screen and clicks one button.
 * The tests then read the activities the screen started from its shadow.
 */
package com.zalsanix.rec

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings' export log and open recording folder, which share files through the FileProvider. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun tap(id: Int): SettingsActivity {
        // The provider's roots are forgotten before each screen, so paths from an earlier run are
        // not reused.
        forgetFileProviderRoots()
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { it.findViewById<android.view.View>(id).performClick() }
    }

    @Test fun exportLogSharesTheDiagLog() {
        // A fresh log line ensures the diag log exists before it is shared.
        App.log("Test", "something to export")
        val chooser = shadowOf(tap(R.id.btnExportLog)).nextStartedActivity!!
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI authority is the package name plus .fileprovider.
        assertEquals("com.zalsanix.rec.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/diag.txt"))
    }

    @Test fun openRecordingFolderCopiesTheNewestSessionAndOpensIt() {
        // A session folder under a day folder, with one clip in it.
        val session = File(Storage.root(app), "20260301/143005_1234").apply { mkdirs() }
        File(session, "seg_000.mp4").writeText("clip")
        // Taking the shadow right after the click lets the next check see that nothing has started
        // yet.
        val shown = shadowOf(tap(R.id.btnOpenDir))
        // the copy runs off the main thread, so the folder opens only once the main looper runs on
        assertNull(shown.peekNextStartedActivity())
        assertTrue(pumpUntil(5.0) { shown.peekNextStartedActivity() != null })
        val view = shown.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The newest session is copied to the root as 本次录制_ plus the session folder's name, with
        // its files intact.
        assertEquals("clip", File(Storage.root(app), "本次录制_143005_1234/seg_000.mp4").readText())
        // The opened folder is that copy, not the original session folder.
        assertTrue(view.data!!.path!!.endsWith("本次录制_143005_1234"))
    }
}
