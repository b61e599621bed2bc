/*
 * Checks on text and server flags, and a Boolean-to-visibility mapping.
 */
package app.ui.common.validation

import android.view.View

object ValidationUtils {
    @JvmStatic
    fun isValid(text: String?) = !text.isNullOrBlank()

    /** A server flag: 1 is true. */
    @JvmStatic
    fun isTrue(flag: Int?) = flag == 1

    /**
     * GONE, so a hidden view takes no space in the layout.
     */
    @JvmStatic
    fun toVisibility(visible: Boolean) = if (visible) View.VISIBLE else View.GONE
}
