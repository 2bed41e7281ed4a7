// Stands in for the update feed (https://update.example/multicam/…) that UpdateChecker reads: it serves
// the files the tester puts in update/ (update.json: {"versionCode", "versionName", "note", "url"}, and
// the apk that url names, e.g. https://update.example/multicam/app-2.apk).
package com.zalsanix.rec.stubs.servers

import com.sun.net.httpserver.HttpExchange
import java.io.File

internal class UpdateFeed(private val root: File) {
    fun serve(ex: HttpExchange) =
        ex.serveFile(safeFile(root, ex.requestURI.path.removePrefix("/multicam/").takeIf { ex.requestURI.path.startsWith("/multicam/") } ?: ""))
}
