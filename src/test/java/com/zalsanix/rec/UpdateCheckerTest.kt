package com.zalsanix.rec

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.zalsanix.rec.stubs.servers.StubServers
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Check update from Settings (btnUpdate) against the update feed stand-in; the installed app is versionCode 1, "1.0". */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var feed: File
    /**
     * The served APK body: 300000 bytes that cycle through 0..250 (byte 251 is 0 again), so a
     * truncated or reordered download fails the byte comparison.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }

    @Before fun setUp() {
        // Runs first so that the install URI built in this test resolves against this test's own
        // folders.
        forgetFileProviderRoots()
        // The feed and the APK it points at are read from this folder; the APK's file name matches
        // the last path segment of the url written by offer.
        val dir = File(StubServers.start(), "update").apply { mkdirs() }
        feed = File(dir, "update.json")
        File(dir, "app-2.apk").writeBytes(apk)
    }

    /**
     * versionName is "1.<code>", so offer(1) matches the installed version and offer(2) is newer.
     */
    private fun offer(code: Int) = feed.writeText(JSONObject().put("versionCode", code).put("versionName", "1.$code")
        .put("note", "faster upload").put("url", "https://update.example/multicam/app-2.apk").toString())

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** Pumps the main looper until [done] holds (the checker answers from its own thread). */
    private fun waitFor(done: () -> Boolean) = assertTrue("timed out", pumpUntil(10.0, done))

    private fun checkUpdate(a: SettingsActivity) {
        ShadowToast.reset()
        // Counted before the tap, so a dialog left by an earlier check does not end the wait
        // early.
        val dialogs = ShadowDialog.getShownDialogs().size
        a.findViewById<android.view.View>(R.id.btnUpdate).performClick()
        // the "checking…" toast comes first; wait for the answer
        waitFor { ShadowToast.shownToastCount() > 1 || ShadowDialog.getShownDialogs().size > dialogs }
    }

    /** Taps a button of the update dialog; its listener runs from the main looper. */
    private fun answer(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Drains what the button's listener posted, so the next dialog or started activity exists
        // when the test looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun latestText() = ShadowToast.getTextOfLatestToast()

    @Test fun newerVersionDownloadsWithProgressAndInstallsTheApk() {
        offer(2)
        // With installs allowed, a positive answer downloads the APK instead of opening the
        // setting as in installNotAllowedOpensTheSetting.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = settings()
        checkUpdate(a)
        answer(DialogInterface.BUTTON_POSITIVE)
        val pd = ShadowDialog.getLatestDialog() as ProgressDialog
        val seen = ArrayList<String>()
        var started: Intent? = null
        // Samples the progress message on each pump and keeps the first started intent, because
        // nextStartedActivity removes it from Robolectric's queue.
        waitFor {
            seen += shadowOf(pd).message.toString()
            started = shadowOf(a).nextStartedActivity ?: started
            started != null
        }
        assertTrue(seen.toString(), seen.any { it.endsWith("100%") })
        val i = started!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals("${app.packageName}.fileprovider", i.data!!.authority)
        // The file named by the URI's last segment, in the app's external Downloads folder, must
        // equal the served APK byte for byte.
        val f = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), i.data!!.lastPathSegment!!)
        assertTrue(f.readBytes().contentEquals(apk))
    }

    @Test fun installNotAllowedOpensTheSetting() {
        offer(2)
        val a = settings()
        checkUpdate(a)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun sameVersionSaysLatest() {
        offer(1)
        checkUpdate(settings())
        assertEquals("已是最新版本 v1.0", latestText())
    }

    /**
     * The negative answer skips version 2; a second check against the same feed then gives the
     * same toast as when the installed version is offered.
     */
    @Test fun skippedVersionIsNotOfferedAgain() {
        offer(2)
        val a = settings()
        checkUpdate(a)
        answer(DialogInterface.BUTTON_NEGATIVE)
        checkUpdate(a)
        assertEquals("已是最新版本 v1.0", latestText())
    }

    @Test fun unreachableFeedShowsTheError() {
        feed.delete()
        checkUpdate(settings())
        assertTrue(latestText(), latestText().startsWith("检查失败：HTTP 404"))
    }
}
