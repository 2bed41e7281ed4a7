/*
 * Ends an update download by dismissing the progress dialog, then either opening the installer for
 * the file or showing the error text in a long toast.
 */
package com.zalsanix.rec

import android.app.ProgressDialog
import android.widget.Toast
import java.io.File

internal class UpdateDownloadDone(private val pd: ProgressDialog, private val activity: SettingsActivity) : (File?, String?) -> Unit {
    override fun invoke(f: File?, err: String?) {
        pd.dismiss()
        if (f != null) UpdateChecker.install(activity, f)
        else Toast.makeText(activity, "$err", Toast.LENGTH_LONG).show()
    }
}
