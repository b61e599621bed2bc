/*
 * Launches the home activity under Robolectric with the stub server rule signed in as the user
 * property, lets the main looper run for the wait property's milliseconds, then prints each shown
 * non-blank text indented by depth and the latest toast, and saves a PNG of the decor view.
 */
package co.valmera.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.ui.home.HomeActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The program's start (README): runs the launcher on Robolectric against the server stand-in, signed
 * in as -Duser (tutor, student, parent or guest), prints what the screen shows and writes it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @get:Rule
    val server = StubServerRule(System.getProperty("user") ?: "tutor")

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val started = System.currentTimeMillis()
        // waitFor idles the main looper between checks, so server answers are handled during the
        // wait. The default is 3000 ms, and waitFor gives up after ten seconds, so a longer wait
        // fails.
        waitFor { System.currentTimeMillis() - started > (System.getProperty("wait")?.toLong() ?: 3000) }
        val root = activity.window.decorView
        println("screen of ${activity.javaClass.simpleName}, signed in as ${System.getProperty("user") ?: "tutor"}:")
        printTexts(root, "")
        ShadowToast.getTextOfLatestToast()?.let { println("message: $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $out")
    }

    private fun printTexts(view: View, indent: String) {
        // A hidden view ends the walk, so children of a gone container are never printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it), "$indent  ") }
    }
}
