package com.zalsanix.rec

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.zalsanix.rec.stubs.servers.StubServers
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The server stand-ins for tests: started once per JVM, in a data folder of their own emptied at that start. */
internal fun standIns(): File = StubServers.start()

/** Runs the main looper in real time until [done] holds or [seconds] pass; returns [done]. */
internal fun pumpUntil(seconds: Double, done: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.nanoTime() + (seconds * 1e9).toLong()
    var last = System.nanoTime()
    while (System.nanoTime() < end) {
        val now = System.nanoTime()
        looper.idleFor(Duration.ofNanos(now - last))
        last = now
        if (done()) return true
        Thread.sleep(50)
    }
    return done()
}

/** The live threads named [name]. */
internal fun liveThreads(name: String): Set<Thread> = Thread.getAllStackTraces().keys.filter { it.name == name && it.isAlive }.toSet()

/** This view and all views under it, depth first. */
internal fun View.tree(): List<View> =
    listOf(this) + (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList())

/** The views of type [T] under this one, depth first. */
internal inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

/** FileProvider caches its roots per authority for the whole JVM, but each Robolectric test has app folders of its own. */
internal fun forgetFileProviderRoots() =
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
