package app.course.overview

import android.animation.ValueAnimator
import android.app.Dialog
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.common.dialog.ConfirmDialogFragment
import app.common.download.DownloadManager
import app.ui.common.validation.ValidationUtils
import app.ui.dialog.CouponMessageDialog
import co.lynde.lfrnc.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** Likes or unlikes the course; a guest is asked to sign up instead. */
class LikeClickListener(
    private val metaData: GetOverviewModel.MetaData, private val fragment: CourseOverviewFragment,
    private val showSignUp: Int, private val overViewModel: GetOverviewModel.OverViewModel?
) : View.OnClickListener {
    override fun onClick(v: View) {
        // ValidationUtils.isTrue(showSignUp) decides whether the deeplink opens with "Like Course"
        // instead of the like call.
        if (ValidationUtils.isTrue(showSignUp)) fragment.openDeeplink("Like Course") else fragment.presenter.toggleLike(metaData.id)
    }
}

/** The free content preview opens the whole free content when it holds more than it shows. */
class FreeContentClickListener(
    private val hasMoreItems: Boolean, private val fragment: CourseOverviewFragment,
    private val overViewModel: GetOverviewModel.OverViewModel?
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Without more items, a tap does nothing.
        if (hasMoreItems) fragment.openContent()
    }
}

class CouponDialogListener : CouponMessageDialog.ActionListener {
    override fun onAction(dialog: Dialog) = dialog.dismiss()
}

class FadeUpdateListener(private val view: View) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must animate float values; any other value fails this cast.
        view.alpha = animation.animatedValue as Float
    }
}

/** A confirmed cancel stops the content's download or deletes its offline copy. */
class CancelDownloadListener(
    private val dialog: ConfirmDialogFragment, private val id: Int, private val fragment: CourseOverviewFragment,
    private val isRemove: Boolean, private val contentBaseModel: ContentBaseModel, private val config: DownloadManager.DownloadConfig
) : ConfirmDialogFragment.ConfirmListener {
    override fun onConfirm() {
        // Only the content's url is used; removeDownload both stops a running download and deletes
        // a finished copy.
        fragment.downloadManager?.removeDownload(Uri.parse(contentBaseModel.url))
    }
}

/** The coupon sheet's link applies the code typed beside it. */
class CouponLinkClickListener(
    private val textView: TextView, private val couponsModel: CourseCouponsModel,
    private val fragment: CourseOverviewFragment, private val firstLoad: Boolean
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The input is looked up from the root of the link's view, so it must sit in the same view
        // tree; surrounding spaces are dropped.
        val code = textView.rootView.findViewById<EditText>(R.id.couponCodeStudent).text.toString().trim()
        fragment.onCouponFetched(CouponsModel(CouponsModel.Coupon(code)))
    }
}

/** The sheet's link is live only for a typed code other than the applied one ([code]). */
class CouponCodeTextWatcher(
    private val textView: TextView, private val code: String, private val couponsModel: CourseCouponsModel,
    private val fragment: CourseOverviewFragment, private val firstLoad: Boolean
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // For example, with "SAVE10" applied, typing " SAVE10 " leaves the link off, as does a
        // blank input.
        textView.isEnabled = !s.isNullOrBlank() && s.toString().trim() != code
        // 0.4 dims the link while it is off.
        textView.alpha = if (textView.isEnabled) 1f else 0.4f
    }
}

/** The assigned coupon's action: REMOVE takes the applied coupon off, any other action applies the coupon. */
class CouponActionClickListener(
    private val labelText: String, private val couponLabel: CourseCouponsModel.CouponLabel?,
    private val fragment: CourseOverviewFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Without a label, a tap does nothing.
        val code = couponLabel?.text ?: return
        // The label must be exactly "REMOVE"; case counts.
        if (labelText == "REMOVE") fragment.presenter.removeCoupon(code)
        else fragment.onCouponFetched(CouponsModel(CouponsModel.Coupon(code)))
    }
}
