/*
 * Opens each activity with Robolectric and binds the view-binding class to the root view its
 * layout set as content. bind() fails if a view with a bound id is missing or of another type.
 * Each test then checks that one key view of that screen is actually shown.
 */
package com.zalsanix.rec

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.zalsanix.rec.databinding.ActivityGalleryBinding
import com.zalsanix.rec.databinding.ActivityLiveWatchBinding
import com.zalsanix.rec.databinding.ActivityMainBinding
import com.zalsanix.rec.databinding.ActivitySettingsBinding
import com.zalsanix.rec.databinding.ActivityVideosBinding
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Each screen opens with its real layout: its binding binds the shown content (every view, of its type). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * android.R.id.content's first child is the root inflated from the activity's own layout.
     */
    private fun content(cls: Class<out Activity>): View =
        Robolectric.buildActivity(cls).setup().get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    @Test
    fun mainScreen() {
        assertTrue(ActivityMainBinding.bind(content(MainActivity::class.java)).btnRec.isShown)
    }

    @Test
    fun settingsScreen() {
        assertTrue(ActivitySettingsBinding.bind(content(SettingsActivity::class.java)).btnBack.isShown)
    }

    @Test
    fun videosScreen() {
        assertTrue(ActivityVideosBinding.bind(content(VideosActivity::class.java)).list.isShown)
    }

    @Test
    fun galleryScreen() {
        assertTrue(ActivityGalleryBinding.bind(content(GalleryActivity::class.java)).tabAll.isShown)
    }

    @Test
    fun watchScreen() {
        assertTrue(ActivityLiveWatchBinding.bind(content(LiveWatchActivity::class.java)).btnWatch.isShown)
    }
}
