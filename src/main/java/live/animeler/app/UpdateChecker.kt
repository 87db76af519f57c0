/*
 * Reads a remote JSON manifest for a newer APK and, if one is found, shows a dialog that opens the
 * APK link in another app. check fetches on a background thread and drops results with versionCode
 * 4 or lower. It then switches to the UI thread, where the dialog appears only if the activity is
 * not finishing. Any network or parse failure is only logged, and nothing is shown.
 */
package live.animeler.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object UpdateChecker {
    private const val TAG = "AnimelerUpdate"

    /** APK güncelleme bilgisi */
    private const val VERSION_JSON_URL = "https://portal.example/app/android.json"

    private val io = Executors.newSingleThreadExecutor()

    data class Remote(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
    )

    fun check(activity: Activity) {
        io.execute {
            val info = fetch() ?: return@execute
            // A missing versionCode is read as 0 by optInt, so that manifest is ignored here.
            if (info.versionCode <= 4) return@execute
            activity.runOnUiThread {
                showIfAlive(activity, info)
            }
        }
    }

    private fun showIfAlive(activity: Activity, info: Remote) {
        // The fetch finishes later, so the activity may already be closing by the time this runs.
        if (activity.isFinishing) return
        showDialog(activity, info)
    }

    private fun fetch(): Remote? {
        return try {
            val conn = URL(VERSION_JSON_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            val apkUrl = json.optString("apkUrl", "").trim()
            // A blank or non-https apkUrl rejects the whole manifest, so no dialog appears.
            if (apkUrl.isEmpty() || !apkUrl.startsWith("https://")) return null
            Remote(
                versionCode = json.optInt("versionCode", 0),
                versionName = json.optString("versionName", ""),
                apkUrl = apkUrl,
                notes = json.optString("notes", "").trim(),
            )
        } catch (e: Exception) {
            Log.d(TAG, "update check skipped: ${e.message}")
            null
        }
    }

    private fun showDialog(activity: Activity, info: Remote) {
        val message = buildString {
            append("Yeni APK: ")
            // Falls back to the numeric code when versionName is blank, giving for example "Yeni
            // APK: 7".
            append(info.versionName.ifBlank { info.versionCode.toString() })
            append("\n(Şu an: 1.1.2)")
            if (info.notes.isNotEmpty()) {
                append("\n\n")
                append(info.notes)
            }
        }
        AlertDialog.Builder(activity)
            .setTitle("Uygulama güncellemesi")
            .setMessage(message)
            .setPositiveButton("İndir") { _, _ -> startDownload(activity, info) }
            .setNegativeButton("Sonra", null)
            .show()
    }

    private fun startDownload(activity: Activity, info: Remote) {
        try {
            // ACTION_VIEW hands the URL to whatever app resolves it. Failures, such as having no
            // app that can open it, are swallowed.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)))
        } catch (_: Exception) {
            // Bağlantıyı açacak uygulama yoksa sessizce geç
        }
    }
}
