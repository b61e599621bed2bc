/*
 * Shows a confirmation dialog whose title, message and button labels are read back from the
 * arguments that newInstance writes under the same keys. The positive button calls the listener,
 * and the negative one only closes the dialog.
 */
package app.common.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** Asks to confirm: a message with a negative and a positive answer. */
class ConfirmDialogFragment : DialogFragment() {

    interface ConfirmListener {
        fun onConfirm()
    }

    /**
     * Kept outside the arguments, so a dialog that the framework recreates starts with no listener
     * until setConfirmListener runs again. With a null listener, a positive tap just closes the
     * dialog.
     */
    private var listener: ConfirmListener? = null

    fun setConfirmListener(listener: ConfirmListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(arguments?.getString("title"))
        .setMessage(arguments?.getString("message"))
        .setNegativeButton(arguments?.getString("negative"), null)
        .setPositiveButton(arguments?.getString("positive")) { _, _ -> listener?.onConfirm() }
        .create()

    companion object {
        @JvmStatic
        fun newInstance(negative: String, positive: String, message: String, title: String?) = ConfirmDialogFragment().apply {
            arguments = Bundle().apply {
                putString("negative", negative)
                putString("positive", positive)
                putString("message", message)
                putString("title", title)
            }
        }
    }
}
