package co.valmera.app.ui.common

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * A screen this part of the app only starts: it shows its name and what it was started with.
 */
open class PlainActivity : AppCompatActivity() {

    lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = javaClass.simpleName
        textView = TextView(this).apply { setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(textView) })
        val extras = intent.extras
        // Keys are sorted so the listing order is stable, e.g. extras b=2 and a=1 show "a: 1" and
        // then "b: 2"; with no extras the data URI shows, or else "".
        textView.text = extras?.keySet()?.sorted()?.joinToString("\n") { "$it: ${describe(extras.get(it))}" }
            ?: intent.dataString ?: ""
    }

    /**
     * Nested bundles recurse, e.g. {x=1, y={z=2}}; a null value shows as "null".
     */
    private fun describe(value: Any?): String = if (value is Bundle) {
        value.keySet().sorted().joinToString(", ", "{", "}") { "$it=${describe(value.get(it))}" }
    } else value.toString()
}
