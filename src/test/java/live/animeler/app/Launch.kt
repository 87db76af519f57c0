/*
 * Test helpers shared with AppJobsTest, plus a Robolectric entry point that starts the app and
 * prints what it shows instead of asserting.
 */
package live.animeler.app

import android.app.Dialog
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's start command (README), not a test: prints the page and dialog that MainActivity shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        println("page: " + shadowOf(webOf(launch().get())).lastLoadedUrl)
        // The elvis returns from start after printing when no dialog appeared within five seconds.
        val dialog = updateDialog() ?: return println("dialog: none")
        println("dialog: " + dialog.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        println(dialog.requireViewById<TextView>(android.R.id.message).text)
    }
}

fun app() = RuntimeEnvironment.getApplication()

/** Starts MainActivity from the manifest's launcher intent, as a device's launcher does. */
fun launch() = Robolectric.buildActivity(
    MainActivity::class.java,
    app().packageManager.getLaunchIntentForPackage(app().packageName)
).setup()

/**
 * setContentView(web) in MainActivity makes the WebView the content view's only child.
 */
fun webOf(screen: MainActivity) = screen.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** The dialog that the background update check shows, or null when none came within [seconds]. */
fun updateDialog(seconds: Int = 5): Dialog? {
    // Each round idles the main looper, where the dialog is shown, then sleeps 100 ms; the default
    // of 5 seconds gives 50 rounds.
    repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog()?.let { return it }
        Thread.sleep(100)
    }
    return null
}
