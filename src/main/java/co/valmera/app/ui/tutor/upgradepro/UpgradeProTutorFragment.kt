package co.valmera.app.ui.tutor.upgradepro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.lynde.lfrnc.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The upgrade-to-Pro sheet. Upgrading is billing, which is not rebuilt here: the sheet tells of the
 * plan's batch limit and takes no payment, so the tutor's plan stays as it is.
 */
class UpgradeProTutorFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            // This padding is in pixels, not dp, so its size varies with screen density.
            setPadding(48, 48, 48, 48)
            setText(R.string.upgrade_pro_batch_limit)
        }

    companion object {
        /**
         * The sheet is shown under this tag; finding it again needs the same value.
         */
        const val TAG = "UpgradeProTutorFragment"
    }
}
