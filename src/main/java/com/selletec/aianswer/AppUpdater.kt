/*
 * Checks the mesh for a newer app build and offers it for download. checkAndPrompt reads the
 * installed version code on the caller's thread. A background thread then fetches the latest-build
 * JSON from GtvConfig.meshBase and compares version codes. It posts the outcome back through a
 * main-looper Handler: an update dialog whose Download button opens apk_url in a VIEW intent, an
 * "Up to date" toast, or a failure toast; quiet skips the last two.
 */
package com.selletec.aianswer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AppUpdater {
    /**
     * Fetches the newest build on a new thread; a newer one is offered in a dialog. Any other
     * result is a toast, unless quiet (the check at start).
     */
    fun checkAndPrompt(activity: Activity, quiet: Boolean = false) {
        // Dialogs and toasts must be shown on the main thread, so the worker thread posts them
        // here.
        val main = Handler(Looper.getMainLooper())
        @Suppress("DEPRECATION")
        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        Thread {
            try {
                val c = (URL("${GtvConfig.meshBase}/v1/app/latest").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000
                }
                val latest = try {
                    val code = c.responseCode
                    // A non-2xx reply is turned into an IOException so it takes the same failure
                    // path, showing for example "Update check failed: HTTP 404".
                    if (code !in 200..299) throw IOException("HTTP $code")
                    JSONObject(c.inputStream.bufferedReader().readText())
                } finally { c.disconnect() }
                // Both fields are read before the comparison, so a missing version_name or apk_url
                // fails the check even when no update is due.
                val versionName = latest.getString("version_name")
                val apkUrl = latest.getString("apk_url")
                // Only a strictly higher code counts: installed 1 with remote 2 gives the dialog,
                // and remote 1 or 0 gives "Up to date".
                if (latest.getInt("version_code") > installed) main.post {
                    AlertDialog.Builder(activity)
                        .setTitle("Update available")
                        .setMessage("Version $versionName is ready to download.")
                        .setPositiveButton("Download") { _, _ ->
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                        }
                        .setNegativeButton("Later", null)
                        .show()
                } else if (!quiet) main.post {
                    Toast.makeText(activity, "Up to date", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Connection, HTTP and JSON errors all land here, and quiet hides them too.
                if (!quiet) main.post {
                    Toast.makeText(activity, "Update check failed: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
