package app.course.overview

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.mobile.core.ui.screens.videostore.course.coupons.CouponAdapter
import app.viewmodel.base.BaseFragment
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.lynde.lfrnc.R
import app.mobile.core.ViewIds
import app.mobile.core.services.analytics.uxcam.UxCamHelper
import app.mobile.core.ui.screens.download.service.DownloadManager
import app.mobile.core.utils.AppUtils
import app.mobile.core.utils.ErrorLogger
import app.mobile.core.utils.HelpVideoNavigator
import app.mobile.core.utils.ViewUtils
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CouponView,
                               CouponAdapter.CouponViewContract, CouponsListAdapterContract.CouponsListListener,
                               PriceDetailsContract.PriceDetailsListener {

    /**
     * Every call goes through ?., so with no listener attached these callbacks are skipped.
     */
    var listener: CourseOverviewFragment.CourseOverviewListener? = null
    @Inject
    lateinit var analyticsHelper: UxCamHelper


    var couponDialog2: i.k.a.g.r.a? = null
    var titleView: TextView? = null
    var appComponent: DownloadManager? = null
    /**
     * The value is -1 until a real course id is assigned.
     */
    var courseId = -1
    @Inject
    lateinit var presenter: MvpPresenter<CouponView>


    interface CourseOverviewListener {

        fun onOverviewLoaded(metaData: GetOverviewModel.MetaData, data: GetOverviewModel.OverViewModel)

        fun onCourseIdChanged(courseId: Long)

        fun onCouponsClicked()

        fun onChatClicked()

        fun onErrorShown(errorCode : Int, errorMsg: String?)

        fun onBackPressed()

        fun onClose()

        fun onCodeEntered(code: String)

        fun getCourseId() : Long

        fun hideLoader()

        fun showMessage(msg: String?)

        fun onLoadingChanged(showLoader: Boolean)

        fun hideCouponsList()

        fun hideCouponLoader()

        fun hideKeyboard()

        fun clearCouponInput()
    }




    companion object Factory {
        /**
         * Make new instance of this fragment
         */
        fun newInstance(courseId: Int, isFirstLoad: Boolean): CourseOverviewFragment {
            val bundle = Bundle()
            // The course id is stored under "PARAM_COURSE_ID". The fragment gets a fresh Bundle
            // each time.
            bundle.putInt("PARAM_COURSE_ID", courseId)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    fun showLiveCard(liveCard : BatchDetailsModel.LiveCard?){
        if (liveCard != null){
            val liveCardView = requireView().findViewById<View>(ViewIds.ll_zoom_live)
            liveCardView.visibility = View.VISIBLE
            val ivThumbnail: ImageView = liveCardView.findViewById(R.id.iv_thumbnail)
            val tvTitle: TextView = liveCardView.findViewById(R.id.tv_live_text)
            val tvGoLive: TextView = liveCardView.findViewById(R.id.tv_go_live)
            val tvBottom: TextView = liveCardView.findViewById(R.id.tv_bottom_text)
            val ivBottom: ImageView = liveCardView.findViewById(R.id.iv_bottom_text)
            val tvCenter: TextView = liveCardView.findViewById(R.id.tv_center)
            val tvLabel: TextView = liveCardView.findViewById(R.id.tv_label)
            val llLabel: LinearLayout = liveCardView.findViewById(R.id.llLabel)
            val llRightAction: LinearLayout = liveCardView.findViewById(R.id.ll_right_action)
            val ivDots: ImageView = liveCardView.findViewById(R.id.iv_dots)
            // TextUtils.isEmpty treats null and "" alike, so a missing URL hides the thumbnail.
            // ic_go_live is passed as the placeholder.
            if(!TextUtils.isEmpty(liveCard.imageUrl)) {
                ivThumbnail.visibility = View.VISIBLE
                ViewUtils.loadImage(
                    ivThumbnail,
                    liveCard.imageUrl,
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live)
                )
            } else {
                ivThumbnail.visibility = View.GONE
            }
            if(!TextUtils.isEmpty(liveCard.text)) {
                tvTitle.visibility = View.VISIBLE
                tvTitle.text = liveCard.text
            } else {
                tvTitle.visibility = View.GONE
            }
            if (liveCard.canEdit == AppUtils.YesNo.YES.value){
                ivDots.visibility = View.VISIBLE
            }else{
                ivDots.visibility = View.GONE
            }

            if(!TextUtils.isEmpty(liveCard.text2)) {
                tvCenter.visibility = View.VISIBLE
                tvCenter.text = liveCard.text2
            } else {
                tvCenter.visibility = View.GONE
            }
            if(liveCard.cta != null) {
                if(!TextUtils.isEmpty(liveCard.cta.text)) {
                    tvGoLive.visibility = View.VISIBLE
                    tvGoLive.text = liveCard.cta.text
                }
                tvGoLive.setOnClickListener {
                    liveCard.cta.deeplink?.let { it1 -> HelpVideoNavigator.openDeeplink(requireContext(), it1,null) }
                }
            } else {
                tvGoLive.visibility = View.GONE
            }
            // Tapping anywhere on the card opens the same CTA deeplink as the button. When the CTA
            // or its deeplink is null, the tap does nothing.
            liveCardView.setOnClickListener{
                liveCard.cta?.let { it1 ->
                    liveCard.cta.deeplink?.let { it2 -> HelpVideoNavigator.openDeeplink(requireContext(), it2,null) }
                }
            }
            // The bottom icon can show only together with the bottom text. An emblem with no text
            // hides both.
            if(liveCard.emblem != null && !TextUtils.isEmpty(liveCard.emblem.text)) {
                tvBottom.visibility = View.VISIBLE
                tvBottom.text = liveCard.emblem.text
                if (!TextUtils.isEmpty(liveCard.emblem.iconUrl)) {
                    ivBottom.visibility = View.VISIBLE
                    ViewUtils.loadIcon(ivBottom, liveCard.emblem.iconUrl, R.drawable.ic_clock_time_colorsecondarytext)
                } else {
                    ivBottom.visibility = View.GONE
                }
            }else{
                tvBottom.visibility = View.GONE
                ivBottom.visibility = View.GONE
            }

            // The label appears only when emblem2 has non-empty text.
            if (liveCard.emblem2 != null && !TextUtils.isEmpty(liveCard.emblem2.text)){
                llLabel.visibility = View.VISIBLE
                tvLabel.text = liveCard.emblem2.text
                ViewUtils.setTextColor(tvLabel, liveCard.emblem2.color,"#FFFFFF")
                // Color.parseColor throws on a colour string it cannot parse. The error is logged,
                // and the label stays visible with its background untinted.
                try {
                    ViewUtils.setTint(llLabel.background, Color.parseColor(liveCard.emblem2.bgColor))
                }catch (e:Exception){
                    ErrorLogger.logException(e)
                }
            }else{
                llLabel.visibility = View.GONE
            }
            // The right-action area stays visible whenever emblem2 exists, even if its text is
            // empty and the label itself was hidden above.
            if (liveCard.canEdit == AppUtils.YesNo.YES.value || liveCard.emblem2 != null){
                llRightAction.visibility = View.VISIBLE
            }else{
                llRightAction.visibility = View.GONE
            }
            // This decides the final visibility of ivDots: it shows if any of the edit, delete or
            // start-new flags is YES, replacing the canEdit-only choice made earlier.
            if ((liveCard.canEdit == AppUtils.YesNo.YES.value || liveCard.canDelete == AppUtils.YesNo.YES.value) ||
                liveCard.canStartnew == AppUtils.YesNo.YES.value){
               ivDots.visibility = View.VISIBLE
            }else{
               ivDots.visibility = View.GONE
            }
        } else {
            // A null card hides the whole live section.
            val liveCardView = requireView().findViewById<View>(ViewIds.ll_zoom_live)
            liveCardView.visibility = View.GONE
        }
    }

    fun openTest(model: ContentBaseModel) {
        // This event is logged only for students.
        if (presenter.isStudent()) AppUtils.logEvent(context, "Test attempted OB")
        // Native tests open the instructions screen with the test id and CMS token. Other tests
        // open their URL in the CMS web view. Request codes 69 and 70 keep the two result flows
        // apart.
        if (model.isTestNative == AppUtils.YesNo.YES.value) {
            startActivityForResult(
                Intent(context, InstructionsActivity::class.java)
                    .putExtra("PARAM_TEST_ID", model.testId)
                    .putExtra("PARAM_CMS_ACT", model.cmsAccessToken), 69
            )
        } else {
            startActivityForResult(
                Intent(context, CMSWebviewActivity::class.java)
                    .putExtra("PARAM_CMS_URL", model.testUrl), 70
            )
        }
    }

    override fun openFile(contentBaseModel: ContentBaseModel) {

        if (presenter.isStudent()) AppUtils.logEvent(context, "File click student")
        // A null or empty URL shows a message instead of opening the PDF viewer.
        if (!TextUtils.isEmpty(contentBaseModel.url)) {
            startActivity(
                Intent(context, PdfViewerActivity::class.java).putExtra("PARAM_DOC_URL", contentBaseModel.url)
            )
        } else {
            showMessage("Invalid url.")
        }

    }

    fun openTestStats(model: ContentBaseModel) {
        // This uses the fragment's courseId field, not the listener's course id.
        startActivity(Intent(context, StoreTestStatsActivity::class.java).putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_BATCH_TEST_ID", model.testId)
                .putExtra("PARAM_CONTENT_ID", model.id)
                .putExtra("PARAM_TEST_NAME", model.name)
                .putExtra("PARAM_NO_OF_ATTEMPTS", model.numberOfAttemptsRemaining))
    }

    override fun openContent(contentBaseModel: ContentBaseModel) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("PARAM_IS_DETAIL_VIEW", true)
        // This extra carries the listener's course id and is null when no listener is set.
        intent.putExtra("PARAM_AMOUNT", listener?.getCourseId())
        intent.putExtra("PARAM_TITLE", contentBaseModel.name)
        intent.putExtra("PARAM_CONTENT_MODEL", contentBaseModel)
        intent.putExtra("PARAM_COURSE_ID", courseId)
        // Request code 6008 marks results coming back from ContentActivity.
        startActivityForResult(intent, 6008)
    }

    override fun onCouponRemoved(code: String, couponApplied: String?) {
        // The dialog is dismissed and the message shown only when a coupon had been applied.
        if(couponApplied != null){
            couponDialog2?.dismiss()
            showMessage("Coupon removed")
        }
        // Course details are always refetched, so prices reflect the removal.
        presenter.fetchCourseDetails(courseId)
    }
}
