package app.course.overview

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.data.analytics.UxCamHelper
import app.ui.dialog.CouponMessageDialog
import app.ui.download.DownloadManager
import app.utils.AppUtils
import app.utils.HelpVideoNavigator
import app.utils.ViewUtils
import app.utils.enums.YesNoFlag
import app.viewmodel.base.BaseFragment
import app.videostore.home.course.coupons.CouponAdapter
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.ResalePricingModel
import co.lynde.lfrnc.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.android.synthetic.main.fragment_course_overview.*
import java.util.Calendar
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CouponView,
    CouponAdapter.CouponViewContract, CouponsListAdapterContract.CouponsListListener, PriceDetailsContract.PriceDetailsListener {

    private var courseId: Int = -1
    private var couponId: String? = null

    @Inject
    lateinit var presenter: CouponPresenter<CouponView>

    @Inject
    lateinit var analyticsHelper: UxCamHelper

    private var listener: OverviewListener? = null

    private var bottomSheet: BottomSheetDialog? = null

    private var bottomSheet2: BottomSheetDialog? = null

    private var couponDialog2: BottomSheetDialog? = null

    private var appComponent: DownloadManager? = null

    private var titleView: TextView? = null

    private var isFirstLoad: Boolean = true
    private var selectedState: GetOverviewModel.States? = null

    interface CourseOverviewListener {

        fun onOverviewLoaded(metaData: GetOverviewModel.MetaData, overviewModel: GetOverviewModel.OverViewModel)

        fun onCourseIdChanged(courseId: Long)

        fun getCourseId(): Long

        fun onErrorShown(message:Int, message1: String)

        fun onChatClicked()

        fun onBackPressed()

        fun onCodeEntered(input: String)

        fun hideKeyboard()

        fun hideCouponsList()

        fun clearCouponInput()

        fun onCouponsClicked()

        fun onClose()

        fun hideLoader()

        fun hideCouponLoader()

        fun showMessage(message: String)

        fun onLoadingChanged(isLoading: Boolean)
    }


    override fun onCouponFetched(couponsModel: CouponsModel) {
        // A fetched coupon with no code is ignored and nothing is applied.
        couponsModel.coupon?.code?.let { presenter.applyCoupon(it, courseId,couponId) }
    }

    /**
     * A non-null coupon type closes the coupon sheet and confirms the code. The overview is
     * reloaded in every case so the shown prices match the server's state.
     */
    override fun onCouponResult(appliedCouponCode: String, couponType: String?) {

        if (couponType != null) {
            couponDialog2?.dismiss()
            showCouponAppliedDialog(appliedCouponCode)
        }

        presenter.loadOverview(courseId)
    }

    fun showCouponAppliedDialog(couponCode: String) {
        // The dialog is made non-cancelable, so back presses and outside taps do not close it.
        val dialog = CouponMessageDialog(requireContext(), 1, R.drawable.ic_blue_circle_tick, "Coupon code Applied!", "Your coupon \"$couponCode\" has been successfully applied.", "DONE", CouponDialogListener(), false, "")
        dialog.setCancelable(false)
        if (dialog.isShowing.not()) dialog.show()
    }

    // Request code 1 is for the chat permissions, 69 for the receipt download storage permission.
    override fun onPermissionResult(requestCode: Int, hasGranted: Boolean) {

        if (requestCode == 1) {

            if (!hasGranted) {
                showMessage("Camera and Storage permission required for Chat functionality!")
            } else {
                // Permission is now granted, so the chat click handler is run again to finish the
                // user's original action.
                tv_chat.performClick()
            }

        }

        if (requestCode == 69 && !hasGranted) {

            if (!hasGranted) {
                showMessage("Storage permission required for downloading receipt !!")
            } else {
                ll_download_receipt.performClick()
            }

        }

    }

    override fun showNoConnection(msg: String?) {
        ll_data_present.visibility = View.GONE
        ll_no_connection.visibility = View.VISIBLE
        tv_no_connection_msg.text = msg
    }

    fun showSelectedState(state: GetOverviewModel.States) {
        selectedState = state
        // selectedState is always stored, but an empty name leaves the previous label text in
        // place.
        if (state.name.isNotEmpty()) {
            tv_state_selected.text = "Purchasing in ${state.name}"
        }
    }

    override fun onContentClicked(contentBaseModel: ContentBaseModel, isEnrolled: Boolean) {
        when {
            // For this attempt count, a test with no scored marks opens the test, and one with
            // marks opens its stats.
            contentBaseModel.totalAttempts == -1 -> {
                when (contentBaseModel.scoredMarks) {
                    null -> openTest(contentBaseModel)
                    else -> openTestStats(contentBaseModel)
                }
            }
            // Fewer attempts remain than the total, so at least one has been used. A teacher still
            // gets the test; anyone else gets the stats.
            contentBaseModel.numberOfAttemptsRemaining < contentBaseModel.totalAttempts -> {
                when {
                    presenter.isTeacher() -> openTest(contentBaseModel)
                    else -> openTestStats(contentBaseModel)
                }
            }
            else -> openTest(contentBaseModel)
        }
    }

    override fun redeemCoupon(couponsModel: CouponsModel) {

        // Both the code and the redeem id are required; if either is missing, no redeem request is
        // sent.
        val couponCode = couponsModel.coupon?.code ?: return
        val redeemId = couponsModel.coupon?.redeemId ?: return

        presenter.redeemCoupon(couponCode, redeemId)

    }

    fun showLiveStreamCard(model: BatchDetailsModel.LiveCard?) {
        model?.let {

            ll_live_stream.visibility = View.VISIBLE
            val thumbnail = ll_live_stream.findViewById<ImageView>(R.id.iv_thumbnail)
            val liveTv = ll_live_stream.findViewById<TextView>(R.id.tv_live_text)
            val actionTv = ll_live_stream.findViewById<TextView>(R.id.tv_go_live)
            val bottomTv = ll_live_stream.findViewById<TextView>(R.id.tv_bottom_text)
            val bottomIcon = ll_live_stream.findViewById<ImageView>(R.id.iv_bottom_text)
            val centerTv = ll_live_stream.findViewById<TextView>(R.id.tv_center)
            val labelTv = ll_live_stream.findViewById<TextView>(R.id.tv_label)
            val labelLayout = ll_live_stream.findViewById<LinearLayout>(R.id.llLabel)
            val rightLayout = ll_live_stream.findViewById<LinearLayout>(R.id.ll_right_action)
            val ivDot = ll_live_stream.findViewById<ImageView>(R.id.iv_dots)


            if (!TextUtils.isEmpty(it.imageUrl)) {
                thumbnail.visibility = View.VISIBLE
                ViewUtils.loadImage(thumbnail, it.imageUrl, ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live))
            } else {
                thumbnail.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(it.text)) {
                liveTv.visibility = View.VISIBLE
                liveTv.text = it.text
            } else {
                liveTv.visibility = View.GONE
            }

            if (it.canEdit == YesNoFlag.YES.value)
                ivDot.visibility = View.VISIBLE
            else
                ivDot.visibility = View.GONE

            if (!TextUtils.isEmpty(it.text2)) {
                centerTv.visibility = View.VISIBLE
                centerTv.text = it.text2
            } else {
                centerTv.visibility = View.GONE
            }

            if (it.cta != null) {
                if (!TextUtils.isEmpty(it.cta?.text)) {
                    actionTv.visibility = View.VISIBLE
                    actionTv.text = it.cta?.text

                    if (it.cta?.deeplink?.screen == "AGORA_SCHEDULED") {

                        // An empty paramOne is replaced with "0" on the card's own deeplink. It
                        // then parses as time zero, which is in the past, so the live state is
                        // shown almost at once.
                        var updatedParam = "0"
                        if (TextUtils.isEmpty(it.cta?.deeplink?.paramOne)) {
                            it.cta?.deeplink?.paramOne = updatedParam
                        }

                        try {
                            val calendar = Calendar.getInstance()
                            val currentMillis = calendar.timeInMillis
                            // A paramOne that is not a whole number throws here. The catch below
                            // logs it and no delayed switch is scheduled, so the card keeps its
                            // scheduled text.
                            val millis = java.lang.Long.valueOf(it.cta?.deeplink!!.paramOne!!)
                            // If the scheduled time has already passed, the delay becomes 1 ms, so
                            // the card switches at once. For example, a start 90,000 ms from now
                            // gives a 90,000 ms delay.
                            val diff = if (millis - currentMillis < 0) 1L else millis - currentMillis

                            // Switch the card to its live state once the scheduled time is reached.
                            Handler().postDelayed({
                                actionTv.visibility = View.VISIBLE
                                liveTv.visibility = View.VISIBLE
                                // canJoinLive is checked before isTeacher. If neither holds, only
                                // the visibility changes and the earlier texts stay.
                                if (presenter.canJoinLive()) {
                                    actionTv.text = "JOIN NOW"
                                    liveTv.text = "Click on Join Now to join the Live class"
                                } else if (presenter.isTeacher()) {
                                    actionTv.text = "GO LIVE"
                                    liveTv.text = "Click on Go Live to start your online class"
                                }

                            }, diff)
                        } catch (e: Exception) {
                            AppUtils.logError(e)
                        }

                    }

                }

                actionTv.setOnClickListener { _ ->

                    if (it.isLiveClassEligible == 1) {
                        // A missing deeplink makes the tap do nothing for an eligible card.
                        it.cta?.deeplink?.let {deeplinkModel->
                            if (it.cta?.isExistingSession == YesNoFlag.YES.value) {
                                deeplinkModel.paramThree = it.cta?.isExistingSession.toString()
                            }
                            HelpVideoNavigator.navigateToDeeplink(requireContext(), deeplinkModel,null)
                        }
                    } else {
                        onLiveCardShown(it)
                    }

                }
            } else
                actionTv.visibility = View.GONE

            // A tap on the card body does nothing when there is no cta. Unlike the action button,
            // it never sets paramThree.
            ll_live_stream.setOnClickListener { _ ->
                if (it.cta != null) {
                    if (it.isLiveClassEligible == 1) {
                        it.cta?.deeplink?.let { deeplinkModel ->
                            HelpVideoNavigator.navigateToDeeplink(requireContext(), deeplinkModel,null)
                        }
                    } else {
                        onLiveCardShown(it)
                    }
                }
            }

            if (it.emblem != null) {

                if (!TextUtils.isEmpty(it.emblem?.text)) {
                    bottomTv.visibility = View.VISIBLE
                    bottomTv.text = it.emblem?.text

                    // The bottom icon is only considered when the emblem has text, so an icon
                    // alone is never shown.
                    if (!TextUtils.isEmpty(it.emblem?.iconUrl)) {
                        bottomIcon.visibility = View.VISIBLE
                        ViewUtils.loadImage(bottomIcon, it.emblem?.iconUrl, R.drawable.ic_clock_time_colorsecondarytext)
                    } else {
                        bottomIcon.visibility = View.GONE
                    }


                } else {
                    bottomTv.visibility = View.GONE
                    bottomIcon.visibility = View.GONE
                }
            } else {
                bottomTv.visibility = View.GONE
                bottomIcon.visibility = View.GONE
            }

            if (it.emblem2 != null) {

                if (!TextUtils.isEmpty(it.emblem2?.text)) {
                    labelLayout.visibility = View.VISIBLE
                    labelTv.text = it.emblem2?.text
                    ViewUtils.applyTextColor(labelTv, it.emblem2?.color, "#FFFFFF")

                    // Color.parseColor throws on a null, malformed or unknown colour. The catch
                    // keeps the label's untinted background instead of failing the whole card.
                    try {
                        ViewUtils.tintDrawable(labelLayout.background, Color.parseColor(it.emblem2?.bgColor))
                    } catch (e: Exception) {
                        AppUtils.logError(e)
                    }


                } else
                    labelLayout.visibility = View.GONE

            } else
                labelLayout.visibility = View.GONE

            // The right column stays visible if the card is editable or has a label.
            if (it.canEdit != YesNoFlag.YES.value && it.emblem2 == null) {
                rightLayout.visibility = View.GONE
            } else {
                rightLayout.visibility = View.VISIBLE
            }

            // The dots are shown if any one of edit, delete or start-new is allowed.
            if (it.canEdit != YesNoFlag.YES.value && it.canDelete != YesNoFlag.YES.value && it.canStartnew != YesNoFlag.YES.value) {
                ivDot.visibility = View.GONE
            } else {
                ivDot.visibility = View.VISIBLE
            }
        } ?: run {
            ll_live_stream.visibility = View.GONE
        }
    }

    fun animateView(view: View, initialAlpha: Float, finalAlpha: Float) {
        val fadeAnim = ValueAnimator.ofFloat(initialAlpha, finalAlpha)
        // The fade runs for 250 ms from initialAlpha to finalAlpha.
        fadeAnim.duration = 250
        fadeAnim.addUpdateListener(FadeUpdateListener(view))
        fadeAnim.start()
    }

    fun showResalePricingSheet(model: ResalePricingModel) {

        // activity!! throws if the fragment is not attached when the sheet is built.
        bottomSheet2 = BottomSheetDialog(activity!!)
        val resalePricingBottomSheet: View = layoutInflater.inflate(R.layout.layout_bottom_sheet_resale_pricing, null)

            val ivReferralCross = resalePricingBottomSheet.findViewById<TextView>(R.id.tv_price)
            // This shows the rupee symbol, then the minimum price with "/-", for example "₹
            // 499/-".
            ivReferralCross.text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.minPrice)

            val tvDiscount = resalePricingBottomSheet.findViewById<TextView>(R.id.tv_discount)
            // The doubled percent sign prints a literal "%", so a priceShare of 20 shows "20%".
            tvDiscount.text = String.format("%s%%", model.priceShare)

            if (!TextUtils.isEmpty(model.description)) {
                val descriptionLayout = resalePricingBottomSheet.findViewById<LinearLayout>(R.id.ll_discount_price_info)
                descriptionLayout.visibility = View.VISIBLE
                val description = resalePricingBottomSheet.findViewById<TextView>(R.id.tv_discount_price_info)
                description.text = model.description
            } else {
                val descriptionLayout = resalePricingBottomSheet.findViewById<LinearLayout>(R.id.ll_discount_price_info)
                descriptionLayout.visibility = View.GONE
            }

            resalePricingBottomSheet.findViewById<TextView>(R.id.btn_done).setOnClickListener {
                bottomSheet?.dismiss()
            }


        bottomSheet2?.setContentView(resalePricingBottomSheet)
    }

    companion object {

        private const val PARAM_COURSE_ID: String = "PARAM_COURSE_ID"

        fun newInstance(courseId: Int, isEnrolled: Boolean): CourseOverviewFragment {
            val bundle = Bundle()
            // The course id travels in the arguments bundle, which Android keeps when it recreates
            // the fragment.
            bundle.putInt(PARAM_COURSE_ID, courseId)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

}
