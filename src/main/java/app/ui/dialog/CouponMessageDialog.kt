/*
 * Lays its content out in code as one vertical column: the bold title, the message with the icon
 * above it, and a button. A click on the button hands this dialog to the ActionListener, which
 * then decides whether to dismiss it.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes

/** A message with an icon, a title and one action button. */
class CouponMessageDialog(
    context: Context, type: Int, @DrawableRes icon: Int, title: String, message: String, action: String,
    listener: ActionListener, showClose: Boolean, secondaryAction: String
) : Dialog(context) {

    interface ActionListener {
        fun onAction(dialog: Dialog)
    }

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, so the 48 does not scale with screen density.
            setPadding(48, 48, 48, 48)
            addView(TextView(context).apply {
                text = title
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(context).apply {
                text = message
                setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
            })
            addView(Button(context).apply {
                text = action
                // this@CouponMessageDialog is needed because inside apply, this is the Button.
                setOnClickListener { listener.onAction(this@CouponMessageDialog) }
            })
        })
    }
}
