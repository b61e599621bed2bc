/*
 * Every outside `setText` stores the full text, then shows either that text or its first
 * `trimLength` characters plus "…". `toggleTrim` flips the mode and sets the stored text again,
 * and `toggling` stops `setText` from overwriting it.
 */
package co.valmera.app.ui.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text trimmed to trimLength characters until toggleTrim shows it whole. */
class ExpandableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    var trimLength = 150
    var originalLength = 0
        private set
    private var original: CharSequence? = null
    private var trimmed = true
    private var toggling = false

    override fun setText(text: CharSequence?, type: BufferType?) {
        if (!toggling) {
            original = text
            originalLength = text?.length ?: 0
        }
        super.setText(if (isTrimmed()) "${original!!.subSequence(0, trimLength)}…" else original, type)
    }

    /**
     * Texts no longer than `trimLength` never trim; for example, 150 characters with a limit of
     * 150 show whole.
     */
    fun isTrimmed() = trimmed && originalLength > trimLength

    fun toggleTrim() {
        trimmed = !trimmed
        toggling = true
        text = original
        toggling = false
    }
}
