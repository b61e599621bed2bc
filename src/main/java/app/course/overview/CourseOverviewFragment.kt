/*
 * Renders one course's overview, fetched through the injected presenter, into a single layout:
 * header, labels, live cards, resource counts, pricing, coupons, faculty, chat and the bottom
 * action buttons. Taps are routed to activities, deep links or the hosting activity's
 * CourseOverviewListener, which onAttach requires. onCreateView calls bindViews, which injects and
 * attaches the presenter; setUp, overriding BaseFragment, reads the arguments written by
 * newInstance, builds the reseller sheet and footer, and subscribes to two application event buses
 * that trigger refresh. The presenter answers through view callbacks such as showOverview,
 * onCouponsFetched and showCouponDetails, and showOverview rebuilds the pricing and coupon
 * sections on every load. Fields such as overViewModel, courseLink, couponId and couponCode carry
 * a load's data over to later click handlers and analytics.
 */
package app.course.overview

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import app.common.dialog.ConfirmDialogFragment
import app.common.download.DownloadManager
import app.course.overview.coupon.AvailableCouponsAdapter
import app.course.overview.coupon.CouponItem
import app.course.overview.coupon.ResellerCouponItem
import app.course.overview.coupon.ResellerCouponsAdapter
import app.data.analytics.UxCamHelper
import app.data.events.CourseEventsTracker
import app.data.events.tracking.TrackingHelper
import app.ui.content.ContentHelper
import app.ui.decoration.SpaceItemDecoration
import app.ui.dialog.CouponMessageDialog
import app.ui.helper.OverviewHelper
import app.utils.AnalyticsHelper
import app.utils.AppUtils
import app.utils.CommonUtils
import app.utils.StringUtils
import app.utils.VideoUrlUtils
import app.utils.ViewUtils
import app.videostore.home.course.coupons.CouponAdapter
import app.viewmodel.base.BaseFragment
import app.viewmodel.base.DeeplinkType
import butterknife.ButterKnife
import co.lynde.lfrnc.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseFooterModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.PriceBreakupModel
import co.valmera.app.data.model.videostore.overview.ResalePricingModel
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.jwplayer.JWPlayerActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.custom.ExpandableTextView
import co.valmera.app.ui.live.GoLiveActivity
import co.valmera.app.ui.student.cms.instructions.InstructionsActivity
import co.valmera.app.ui.student.cms.web.CMSWebviewActivity
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_online_overview.*
import app.util.event.RefreshEvent
import app.utils.AppUtils.YesNo
import app.ui.common.validation.ValidationUtils
import lib.app.common.utils.AppConstants
import lib.app.common.utils.deeplink.HelpVideoNavigator

/**
 * Course overview screen: binds a loaded overview to the views,
 * covering the course header, labels, resources, pricing and the bottom action buttons.
 */
class CourseOverviewFragment : BaseFragment(), CouponView, CouponAdapter.CouponViewContract,
    CouponsListAdapterContract.CouponsListListener, PriceDetailsContract.PriceDetailsListener {

    /**
     * Callbacks the hosting activity must implement; onAttach throws unless the context implements
     * this interface, so the fragment can only run inside such a host. The fragment reports loaded
     * data (name, payable amount, metadata, course id, coupon status) and hands off actions (buy,
     * publish, set selling price, state selection, content) through it.
     */
    interface CourseOverviewListener {
        fun onCourseNameLoaded(name: String?)
        fun onBuyCourseClicked()
        fun onSetSellingPriceClicked()
        fun onPayableAmountLoaded(amount: Long)
        fun onStateSelectionClicked()
        fun setRecommendedCourseAvailable(isAvailable: Boolean)
        fun openCourseContent()
        fun onMetaDataLoaded(mData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)
        fun onPublishCourseClicked()
        fun onErrorShown(couponStatus: Int, inputCouponCode: String?)
        fun onCloseCourse()
        fun onCourseIdChanged(courseId: Long)
        fun getCourseId(): Long
        fun onLoaderHidden()
        fun onCouponsListHidden()
        fun showMessage(message: String?)
        fun onCouponsClicked()
    }

    /**
     * Set in onAttach from the host activity; most calls go through ?. and do nothing while it is
     * null, but the few using !! throw instead.
     */
    private var listener: CourseOverviewListener? = null
    /**
     * Created in setUp to hold the socket and event bus subscriptions; onDestroy disposes it so
     * bus events stop calling refresh or touching adapters after the fragment is gone.
     */
    private var disposables: CompositeDisposable? = null

    /**
     * Stays -1 until setUp reads PARAM_COURSE_ID from the arguments; it is then the course key for
     * every presenter call, intent extra and analytics map in this class.
     */
    private var courseId: Int = -1
    /**
     * Read from the arguments in setUp and only forwarded to shareCourseOnWhatsApp.
     */
    private var isLive: Boolean = false
    /**
     * Set by showCouponDetails from the coupon label's redeemId, or to an empty string when no
     * coupon is assigned; onCouponFetched passes it to applyCoupon.
     */
    private var couponId: String? = null
    /**
     * Set by showCouponDetails from the coupon label's text, or to an empty string when none is
     * assigned; the another-coupon tap sends it in its analytics event.
     */
    private var couponCode: String? = null

    /**
     * Horizontal coupon list adapter, recreated with an empty list each time setupCouponSection
     * runs for a free course; for other courses it stays null, so the ?. calls in onCouponsFetched
     * do nothing.
     */
    private var couponAdapter: CouponsListAdapterContract? = null
    /**
     * Adapter for the free content preview built in showOverview; the socket subscription redraws
     * it on download events, and each redraw calls onContentBound, which refreshes a row's
     * download status.
     */
    private var freeContentAdapter: CouponAdapter? = null

    /**
     * Dialog built by showCouponSheet; its button only dismisses it.
     */
    private var couponDialog: BottomSheetDialog? = null
    /**
     * Student coupon sheet built by setupBottomSheet, which only runs for purchased courses that
     * are not free; onCouponsFetched updates its list only while this is non-null, and coupon
     * results dismiss it.
     */
    private var studentCouponDialog: BottomSheetDialog? = null
    /**
     * Last chosen purchase state, set from the saved state in showOverview or by
     * showSelectedState.
     */
    var selectedState: GetOverviewModel.States? = null
    /**
     * Heading, code input and action views of the student coupon sheet; all three stay null until
     * setupBottomSheet runs, so the ?. writes in onCouponsFetched are skipped before that.
     */
    private var couponTextView: TextView? = null
    private var couponCodeInput: EditText? = null
    private var couponActionView: TextView? = null
    /**
     * Price row adapter created in showOverview whenever the overview has no payment summary;
     * showPriceDetails, onCouponsFetched, showCouponDetails and showPriceBreakdown give it every
     * price row except the last, which goes to the amount payable views.
     */
    private var couponPriceAdapter: PriceBreakdownAdapter? = null
    /**
     * Adapter of the student coupon sheet, created empty in setupBottomSheet and filled by
     * onCouponsFetched with showDetails on a first load and updateDetails on later pages.
     */
    private var bottomSheetAdapter: PriceDetailsContract? = null
    /**
     * Injected in bindViews; it is lateinit, so reading it earlier throws, which is why refresh
     * checks isInitialized first.
     */
    @Inject
    lateinit var presenter: CourseOverviewPresenter<CouponView>

    /**
     * Overview from the last showOverview call; computeCourseStatus and showPriceDetails read it,
     * and it is null before the first load.
     */
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    /**
     * Passed to fetchOverview by refresh: true on the first fetch, false right after it, then
     * reset by each showOverview to whether the course is purchased.
     */
    private var isFirstLoad = true
    /**
     * Share URL from the last overview that had a non-empty shareUrl; copyLinkToClipboard and
     * shareCourse do nothing while it is null or empty.
     */
    private var courseLink: String? = null

    /**
     * 1 when showCouponDetails found both a coupon id and code, otherwise 0; it is passed to the
     * host's onErrorShown.
     */
    private var couponStatus = 0
    /**
     * Behavior of the reseller coupons sheet, created in showResellerSheet in the hidden state;
     * the view-all tap expands it with a peek height of 0.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Root view inflated for the reseller coupons sheet; its parent, added by setContentView, is
     * the view the behavior controls.
     */
    private var bottomSheetView: View? = null
    @Inject
    lateinit var analyticsHelper: UxCamHelper
    private var detailsDialog: BottomSheetDialog? = null
    private var optionsDialog: BottomSheetDialog? = null
    private var overviewHelper: OverviewHelper? = null
    @Inject
    lateinit var trackingHelper: TrackingHelper

    var textView: TextView? = null
    /**
     * Passed to every free content adapter showOverview builds.
     */
    var contentHelper: ContentHelper? = null
    var canRefresh: Boolean = true
    /**
     * Reseller coupons dialog built once per setUp by showResellerSheet and shown by the view-all
     * coupons tap wired in showOverview.
     */
    var resellerCouponsDialog: BottomSheetDialog? = null
    /**
     * Taken from the application in bindViews; downloadContent checks it for null before starting
     * or checking downloads.
     */
    var downloadManager: DownloadManager? = null
    /**
     * Dialog of the restriction and hint list, rebuilt on each showRecipientList call.
     */
    private var bottomSheet: BottomSheetDialog? = null
    /**
     * Receives course selections forwarded by onCourseSelected; nothing happens while it is null.
     */
    var courseSelectionListener: CourseSelectionListener? = null
    /**
     * Map from view id to view for findCachedViewById; created lazily and emptied in onDestroyView
     * so a recreated layout never gets views from the old one.
     */
    private var cache: HashMap<Int, View>? = null
    /**
     * Analytics helper that logEvent sends its events through.
     */
    @Inject
    lateinit var uxCamSingleton: UxCamHelper
    // the pricing sheet that tv_resale_pricing shows
    private var pricingDialog: BottomSheetDialog? = null

    /**
     * Presenter callback passed straight to the host, which owns the loader.
     */
    override fun hideLoader() {
        listener?.onLoaderHidden()
    }

    /**
     * Presenter callback passed straight to the host, which owns the coupons list.
     */
    override fun hideCouponsList() {
        listener?.onCouponsListHidden()
    }

    /**
     * Logs the add event only for free courses, then asks the host to close through onCloseCourse.
     */
    override fun hideCouponLoader() {
        if (presenter.isFreeCourse()) {
            AppUtils.logEvent(requireContext(), "Add to my course")
        }
        listener?.onCloseCourse()
    }

    /**
     * Turns the loading state off and fetches the overview again through refresh, so the screen
     * redraws from fresh data.
     */
    fun resetCouponSheet() {
        showLoading(false)
        refresh()
    }

    /**
     * Stores the new like flag on the cached metadata, then restyles the button the same way
     * showOverview does: 1 gives a gray Unlike Course label on a gray outline, any other value a
     * green Like Course label on a green outline.
     */
    override fun onLikeUpdated(liked: Int) {
        resetCouponSheet()
        overViewModel?.overViewCourseModel?.metadata?.setLiked(liked)
        overViewModel?.overViewCourseModel?.metadata?.let {
            if (it.isLiked() == 1) {
                tvLikeCourse.text = "Unlike Course"
                tvLikeCourse.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.colorSecondaryText)
                )
                llLikeCourse.setBackgroundResource(
                    R.drawable.shape_rectangle_filled_white_outline_gray_r5
                )
            } else {
                tvLikeCourse.text = "Like Course"
                tvLikeCourse.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.green_wp)
                )
                llLikeCourse.setBackgroundResource(
                    R.drawable.shape_rectangle_filled_white_outline_green_r5
                )
            }
        }
    }

    /**
     * Keeps the host as listener; any context that does not implement CourseOverviewListener makes
     * the attach throw a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CourseOverviewListener)
            listener = context
        else
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    /**
     * Inflates the overview layout without attaching it to the container and runs bindViews before
     * returning, so the presenter is injected and attached as soon as the view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_online_overview,
            container,
            false
        )
        bindViews(view)
        return view
    }

    /**
     * Detaches the presenter and disposes both bus subscriptions before the superclass finishes,
     * so no later callback or event reaches this fragment.
     */
    override fun onDestroy() {
        presenter.detach()
        disposables?.dispose()
        super.onDestroy()
    }

    /**
     * The loading shimmer animates only while the fragment is resumed.
     */
    override fun onPause() {
        shimmer_view_container.stopShimmer()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        shimmer_view_container.startShimmer()
    }


    /**
     * Copies the stored share link and confirms with a message; when no link was loaded nothing is
     * copied and no message appears.
     */
    fun copyLinkToClipboard() {
        courseLink.takeIf { !TextUtils.isEmpty(it) }?.let {
            CommonUtils.copyToClipboard(requireContext(), it)
            showMessage("Copied to clipboard")
        }
    }

    // Status label derived from the course's ownership, reselling and purchase flags
    fun computeCourseStatus(): String? {
        var status: String? = null
        val overviewRes = overViewModel
        val metaData =
            if (overviewRes == null || overviewRes.overViewCourseModel == null) null else overviewRes.overViewCourseModel!!.metadata
        // Free course: only a course that is not owned (isOwn() == 0) gets a status, IMPORTED when
        // isReselling() equals YES and NON-IMPORTED otherwise; owned courses or missing metadata
        // give null. Other courses: PURCHASED when isPurchased() equals YES, else NEW, which is
        // also the result when metadata is missing. Callers add courseStatus to analytics only
        // when the result is non-null.
        if (presenter.isFreeCourse()) {
            if (metaData != null) {
                if (metaData.isOwn() == 0) {
                    status =
                        if (metaData.isReselling() == AppUtils.YesNo.YES.value) "IMPORTED" else "NON-IMPORTED"
                }
            }
        } else {
            status = if ((metaData?.isPurchased() ?: 0) == AppUtils.YesNo.YES.value
            ) "PURCHASED" else "NEW"
        }
        return status
    }


    /**
     * Opens the free content of this course at folder -1; PARAM_AMOUNT carries whatever the host
     * returns from getCourseId, and the name comes from the name view as currently shown.
     */
    override fun openContent() {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("PARAM_COURSE_NAME", tv_course_name.text)
        intent.putExtra("PARAM_COURSE_ID", courseId)
        intent.putExtra("PARAM_FOLDER_ID", -1)
        intent.putExtra("PARAM_IS_FREE_CONTENT", 1)
        intent.putExtra("PARAM_AMOUNT", listener?.getCourseId())
        startActivity(intent)
    }

    /**
     * Shows the guest price rows of the first coupon: the last row fills the amount payable label
     * and value, the rest go to couponPriceAdapter. For rows [Price, Discount, Payable], Payable
     * fills the two views and the adapter gets [Price, Discount]. removeAt edits the list held by
     * overViewModel itself, so the payable row is taken out of the model.
     */
    fun showPriceDetails() {

        overViewModel?.overViewCourseModel?.priceDetailsForGuest?.couponsList?.getOrNull(0)
            ?.priceDetails?.takeIf { it.isNotEmpty() }?.let {
                llStudentPriceDetails.visibility = View.VISIBLE
                val data = it[it.size - 1]
                tvStudentAmountPayable.text = data.label
                tvStudentAmountPayableAmount.text = data.value
                it.removeAt(it.size - 1)
                couponPriceAdapter?.setPriceDetails(it)
            }


        // When the guest label carries a submit button, its text goes on the bottom button and the
        // price details replace the promo code area.
        overViewModel?.overViewCourseModel?.priceDetailsForGuest?.label?.let {
            it.submitButton?.let { // Update apply text
                btn_bottom.text = it.text
                ll_price_details.visibility = View.VISIBLE
                ll_promo_code.visibility = View.GONE
            }
        }
    }

    /**
     * Called from showOverview on every load that has no payment summary. Free courses get the
     * coupon sheet, a first page of coupons and a paged horizontal coupon list; other courses are
     * only set up when purchased, fetching the course coupons, hiding both inline lists and
     * building the student coupon sheet. Unpurchased paid courses get nothing beyond the assigned
     * row made visible above.
     */
    fun setupCouponSection() {
        llCouponAssigned.visibility = View.VISIBLE

        if (presenter.isFreeCourse()) {
            showCouponSheet()
            presenter.fetchCoupons(true, courseId)
            rv_coupon_display.layoutManager =
                LinearLayoutManager(context, OrientationHelper.HORIZONTAL, false)
            var dividerItemDecoration: SpaceItemDecoration? = null
            // The spacing decoration is built only while a context is available; without one no
            // decoration is added.
            context?.resources?.getDimension(R.dimen.ayp_8dp)?.toInt()
                ?.let { dividerItemDecoration = SpaceItemDecoration(it, 0) }
            // The section is rebuilt on every overview load: the list keeps one decoration and one
            // scroll listener.
            dividerItemDecoration?.takeIf { rv_coupon_display.itemDecorationCount == 0 }?.let { rv_coupon_display?.addItemDecoration(it) }
            // A fresh empty adapter replaces the previous one on every call, so coupons shown
            // before are dropped and the first page requested above refills the list.
            couponAdapter = CouponsListAdapterContract(
                requireContext(),
                ArrayList<CouponsModel>(),
                this
            )

            rv_coupon_display?.adapter = couponAdapter
            rv_coupon_display?.clearOnScrollListeners()
            rv_coupon_display?.addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // Requests the next page once the last item is on screen and the presenter is
                    // neither loading nor out of pages: with 10 items and position 9 last visible,
                    // 9 + 1 equals the count of 10 and fetchCoupons runs with firstLoad false.
                    val visibleItemCount = layoutManager.findLastVisibleItemPosition() + 1
                    if (visibleItemCount == recyclerView.adapter?.itemCount
                        && !presenter.isLoading() && presenter.hasMore()
                    ) {
                        presenter.fetchCoupons(false, courseId)
                    }
                }
            })

        } else {
            if (presenter.isPurchased()) {
                presenter.fetchCourseCoupons(courseId)
                couponRecyclerView.visibility = View.GONE
                rv_coupon_display.visibility = View.GONE
                setupBottomSheet()
                // The another-coupon tap logs an analytics event, whose failures are swallowed so
                // the tap still works, then reloads the first coupon page and shows the student
                // sheet.
                tvAnotherCoupon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        try {
                            val props = HashMap<String, Any>()
                            props["ACTION"] = "Coupon code another click"
                            props["couponCode"] = couponCode.toString()
                            AnalyticsHelper.trackEvent(requireContext(), props)
                        } catch (e: Exception) {

                        }
                        presenter.fetchCoupons(true, courseId)
                        studentCouponDialog?.show()
                    }
                })
            }
        }

    }

    /**
     * Builds the student coupon sheet and keeps its heading, input and action views in fields,
     * which onCouponsFetched fills on a first load; the price list adapter starts empty and is
     * filled from later coupon results. The sheet is only shown from the another-coupon tap.
     */
    fun setupBottomSheet() {
        studentCouponDialog = BottomSheetDialog(requireContext())
        val view: View = layoutInflater.inflate(R.layout.coupon_bottom_overview_student, null)
        studentCouponDialog?.setContentView(view)
        couponTextView = view.findViewById(R.id.tvStudentBSHeading)
        couponCodeInput = view.findViewById(R.id.couponCodeStudent)
        couponActionView = view.findViewById(R.id.couponActionStudent)

        val closeSheet: ImageView = view.findViewById(R.id.ivBottomSheetClose)
        closeSheet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                studentCouponDialog?.dismiss()
            }
        })
        val recyclerView: RecyclerView? =
            view.findViewById(R.id.recyclerStudentBottomSheet)
        recyclerView?.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        bottomSheetAdapter = PriceDetailsContract(ArrayList(), this)
        recyclerView?.adapter = bottomSheetAdapter
    }

    /**
     * Builds the coupon sheet dialog with a fixed list of items; it is not shown here, and its
     * button dismisses it.
     */
    fun showCouponSheet() {
        couponDialog = BottomSheetDialog(context!!)
        val view = layoutInflater.inflate(R.layout.coupon_bottom_overview, null)
        couponDialog?.setContentView(view)
        val rvCoupons = view.findViewById<RecyclerView>(R.id.recycler_availableCoupons)

        rvCoupons?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val items = ArrayList<CouponItem>()
        items.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE"))
        items.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE"))
        items.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE"))
        items.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE"))
        val adapter = AvailableCouponsAdapter(items)
        rvCoupons?.adapter = adapter
        val btnAdd = view.findViewById<Button>(R.id.button)
        btnAdd.setOnClickListener {
            couponDialog?.dismiss()
        }

    }

    /**
     * Handles errors of the socket bus subscription; without an error consumer RxJava would report
     * the error as OnErrorNotImplementedException, and either way the subscription ends on error.
     */
    private val socketErrorConsumer = Consumer<Throwable> {
        it.printStackTrace()
    }

    /**
     * Handles errors of the event bus subscription the same way, printing the trace; after an
     * error the stream stops delivering refresh events.
     */
    private val eventErrorConsumer = Consumer<Throwable> {
        it.printStackTrace()
    }

    /**
     * Adapter of the footer list created in setupFooter; showOverview hands it a copy of the
     * overview's card data.
     */
    var footerAdapter: CourseSelectionListener? = null

    /**
     * Builds the footer list once per setUp; it reads the fragment's view with !!, so it must run
     * after the view exists. A selected code reaches the presenter only when non-null, and a
     * course tap opens that course's batch detail screen.
     */
    fun setupFooter() {
        val llManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val items = ArrayList<CourseFooterModel>()

        footerAdapter = CourseSelectionListener(items, object : CourseSelectionListener.Listener {
            override fun onCodeSelected(index: Int, code: String?) {
                if (code != null) {
                    presenter.onCodeSelected(index, code)
                }
            }

            override fun onCourseClicked(course: CourseBaseModel) {
                startActivity(Intent(context, OnlineBatchDetailActivity::class.java)
                        .putExtra("PARAM_COURSE_NAME", course.name)
                        .putExtra("PARAM_COURSE_ID", course.id)
                )
            }
        })

        val rvFooter = view!!.findViewById<RecyclerView>(R.id.rv_footer)
        rvFooter.layoutManager = llManager

        rvFooter.adapter = footerAdapter
        rvFooter.isNestedScrollingEnabled = false
    }

    /**
     * Builds the reseller coupons dialog once per setUp and keeps it hidden; the view-all coupons
     * tap shows it. setContentView places the inflated view inside the dialog's sheet container,
     * so its parent is the view made transparent here and the one whose BottomSheetBehavior
     * controls expansion.
     */
    fun showResellerSheet() {
        resellerCouponsDialog = BottomSheetDialog(context!!)
        bottomSheetView = layoutInflater.inflate(R.layout.reseller_coupons, null)
        resellerCouponsDialog?.setContentView(bottomSheetView!!)
        val vParent = bottomSheetView?.parent as View
        vParent.setBackgroundColor(Color.TRANSPARENT)
        val rvCoupons = vParent.findViewById<RecyclerView>(R.id.recycler_reseller_availableCoupons)

        rvCoupons?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val items = ArrayList<ResellerCouponItem>()
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        items.add(ResellerCouponItem("30% off upto  ₹ 1,000", "PHY30"))
        items.add(ResellerCouponItem("Flat  ₹ 200 off", "GRAB200"))
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        val adapter = ResellerCouponsAdapter(items)
        rvCoupons?.adapter = adapter
        bottomSheetBehavior = BottomSheetBehavior.from(vParent)
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        val btnAdd = vParent.findViewById<ImageView>(R.id.button)
        btnAdd.setOnClickListener {
            resellerCouponsDialog?.dismiss()
        }

    }

    /**
     * Sheet shown when the user cannot join a live class. With showRechargeButton equal to 1 it
     * offers Recharge Now, which opens the recharge screen with live set to true, and Do it Later;
     * otherwise a single OK button just closes it. Both buttons dismiss the sheet.
     */
    fun showLiveCardSheet(liveCard: BatchDetailsModel.LiveCard) {
        val liveCardDialog = BottomSheetDialog(context!!)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_video_course_buy, null)
        val btnPurchase = view.findViewById<Button>(R.id.btn_purchase)
        val tvGoBack = view.findViewById<TextView>(R.id.btn_go_back)
        val tvTitle = view.findViewById<TextView>(R.id.title_tv)
        val tvDesc = view.findViewById<TextView>(R.id.description_tv)

        tvTitle.text = "Live Classes"
        tvDesc.text = liveCard.eligibilityText

        if (liveCard.showRechargeButton == 1) {
            btnPurchase.text = "Recharge Now"
            tvGoBack.text = "Do it Later"
            tvGoBack.visibility = View.VISIBLE
            btnPurchase.visibility = View.VISIBLE
        } else {
            btnPurchase.text = "OK"
            tvGoBack.visibility = View.GONE
            btnPurchase.visibility = View.VISIBLE
        }

        tvGoBack.setOnClickListener { liveCardDialog.dismiss() }

        btnPurchase.setOnClickListener {
            if (liveCard.showRechargeButton == 1) {
                startActivity(Intent(requireContext(), SmsRechargeActivity::class.java)
                        .putExtra("live", true))
            }

            liveCardDialog.dismiss()
        }

        liveCardDialog.setContentView(view)
        liveCardDialog.show()
    }

    /**
     * An empty URL only shows a message. With storage permission the download runs in
     * DownloadPaymentReceiptService, which gets the URL in a bundle under param_bundle. Without
     * it, permission is requested with code 69, and onPermissionResult clicks the receipt row
     * again after a grant so the download is retried.
     */
    fun downloadReceipt(downloadUrl: String?) {
        if (downloadUrl.isNullOrEmpty()) {
            showMessage("Receipt not generated yet!!")
        } else if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val bundle = Bundle()
            bundle.putString("param_download_url", downloadUrl)

            requireContext().startService(
                    Intent(requireContext(), DownloadPaymentReceiptService::class.java)
                            .putExtra("param_bundle", bundle))

            showMessage("Receipt is being downloaded!!\nCheck notification")
        } else {
            val list = presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestPermission(69, *list)
        }
    }

    /**
     * Sends one analytics event whose action depends on the role (neither role sends no action),
     * with the course status added when one exists; the share itself runs only when a share link
     * was loaded, while the event is sent either way.
     */
    fun shareCourse(courseName: String?) {
        val hashMap = HashMap<String, Any>()
        hashMap["courseId"] = courseId
        hashMap["courseName"] = courseName.toString()
        when {
            presenter.isStudent() -> {
                hashMap["ACTION"] = "Send Whatsapp Student"
                AnalyticsHelper.logStudentEvent(requireContext(), "Share course click student")
            }
            presenter.isTutor() -> {
                hashMap["ACTION"] = "Send Whatsapp Tutor"
                AnalyticsHelper.logTutorEvent(requireContext(), "Share course click tutor")
            }
        }
        val status = computeCourseStatus()
        if (status != null) {
            hashMap.put("courseStatus", status)

        }

        AnalyticsHelper.instance.trackEvent(requireContext(), hashMap)

        if (!TextUtils.isEmpty(courseLink))
            UxCamHelper.getInstance().shareCourseOnWhatsApp(isLive, courseName, courseLink, requireContext())
    }

    /**
     * Opens the sign-up bottom sheet deep link: action Buy Course uses the buy-now text, any other
     * action, null included, uses the know-more text, and the action is passed as the source.
     */
    fun openDeeplink(action: String?) {
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "UTIL_BOTTOMSHEET"
        deeplinkModel.paramOne = DeeplinkType.SIGNUP.alias

        val paramTwo = when (action) {
            "Buy Course" -> getString(R.string.buy_now_guest)
            else -> getString(R.string.know_more_guest)
        }

        deeplinkModel.let {
            it.paramTwo = paramTwo
            it.paramSource = action
        }

        HelpVideoNavigator.openDeeplink(requireContext(), deeplinkModel, null)
    }

    override fun refresh() {
        // the presenter may not have been injected yet
        if (::presenter.isInitialized) {
            presenter.fetchOverview(courseId, isFirstLoad)
            // Only the first fetch, or the first after a purchased overview, gets true; every
            // later call passes false until showOverview sets the flag again.
            isFirstLoad = false
            setLoading(true)
        }
    }

    /**
     * Injection has to happen before attachView, since presenter is lateinit and throws if read
     * earlier. Casting a null activity to ValmeraApplication throws, so this needs an attached
     * activity.
     */
    fun bindViews(view: View) {
        unbinder = ButterKnife.bind(this, view)
        component.inject(this)
        presenter.attachView(this)
        setupLayout(view as ViewGroup)
        val application = activity?.application as ValmeraApplication
        downloadManager = application.downloadManager()
    }

    override fun setUp(view: View) {
        // Reads the id and the live flag that newInstance stored. This throws if the fragment was
        // built without arguments, and yields 0 and false if the keys are absent.
        courseId = arguments!!.getInt("PARAM_COURSE_ID")
        isLive = arguments!!.getBoolean(PARAM_IS_LIVE)
        // Built here once per setUp, so the view-all coupons tap wired later has a dialog to show.
        showResellerSheet()

        disposables = CompositeDisposable()
        // Socket events are received on an io thread and handled on the main thread, where
        // adapters may be touched. A DownloadSocketEvent with an id, or a
        // DownloadUpdateSocketEvent that is not a deletion, only redraws the free content rows; a
        // deletion reloads the overview.
        disposables?.add(
                (requireApplication() as ValmeraApplication).socketEventBus()
                        .toObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ event ->
                            if (event is DownloadSocketEvent) {
                                if (event.id != null) {
                                    freeContentAdapter?.notifyDataSetChanged()
                                }
                            } else if (event is DownloadUpdateSocketEvent) {
                                if (event.isDeleted) {
                                    // An exception thrown inside the handler would end the RxJava
                                    // subscription, so the reload is wrapped and its failure only
                                    // logged, keeping later socket events flowing.
                                    try {
                                        refresh()
                                    } catch (e: Exception) {
                                        AppUtils.logException(e)
                                    }
                                } else {
                                    freeContentAdapter?.notifyDataSetChanged()
                                }
                            }
                        }, socketErrorConsumer)
        )


        // Any RefreshEvent on the application event bus reloads the overview; other event types
        // are ignored.
        disposables?.add(
                (requireApplication() as ValmeraApplication).eventBus
                        .toObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ rxEvent->when(rxEvent){
                                    is RefreshEvent -> refresh()
                                    }
                        }, eventErrorConsumer)
        )
        // Notifies the host once per setUp, then builds the footer, which needs the view created
        // in onCreateView.
        listener!!.onCouponsClicked()
        setupFooter()
    }

    /**
     * Fills the card under ll_zoom_live from the given live card, or hides it when the card is
     * null. Each part shows only when its data exists: thumbnail, top text, center text, action
     * label, bottom emblem with icon, and colored label.
     */
    fun showLiveCard(liveCard : BatchDetailsModel.LiveCard?){
        if (liveCard != null){
            val liveCardView = requireView().findViewById<View>(R.id.ll_zoom_live)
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
            // This visibility is replaced further down, where canEdit, canDelete or canStartnew
            // decide whether the dots are shown.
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
            // With a cta the action label shows only when its text is non-empty, and a tap opens
            // its deep link when there is one; without a cta the label is hidden.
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
            // Tapping anywhere on the card opens the same cta deep link; a card without cta or
            // deep link ignores the tap.
            liveCardView.setOnClickListener{
                liveCard.cta?.let { it1 ->
                    liveCard.cta.deeplink?.let { it2 -> HelpVideoNavigator.openDeeplink(requireContext(), it2,null) }
                }
            }
            // The bottom line needs emblem text; its icon loads from iconUrl with a clock drawable
            // as placeholder, or is hidden without one.
            if(liveCard.emblem != null && !TextUtils.isEmpty(liveCard.emblem.text)) {
                tvBottom.visibility = View.VISIBLE
                tvBottom.text = liveCard.emblem.text
                if (!TextUtils.isEmpty(liveCard.emblem.iconUrl)) {
                    ivBottom.visibility = View.VISIBLE
                    ViewUtils.loadImage(ivBottom, liveCard.emblem.iconUrl, R.drawable.ic_clock_time_colorsecondarytext)
                } else {
                    ivBottom.visibility = View.GONE
                }
            }else{
                tvBottom.visibility = View.GONE
                ivBottom.visibility = View.GONE
            }

            // The label text takes the emblem color, white by default. Color.parseColor throws for
            // a malformed or missing background color; the catch logs it and the label keeps its
            // untinted background.
            if (liveCard.emblem2 != null && !TextUtils.isEmpty(liveCard.emblem2.text)){
                llLabel.visibility = View.VISIBLE
                tvLabel.text = liveCard.emblem2.text
                ViewUtils.applyTextColor(tvLabel, liveCard.emblem2.color,"#FFFFFF")
                try {
                    ViewUtils.tintDrawable(llLabel.background, Color.parseColor(liveCard.emblem2.bgColor))
                }catch (e:Exception){
                    AppUtils.logException(e)
                }
            }else{
                llLabel.visibility = View.GONE
            }
            // The right action area shows when the card is editable or has a second emblem, even
            // if that emblem's text is empty and its label stays hidden.
            if (liveCard.canEdit == AppUtils.YesNo.YES.value || liveCard.emblem2 != null){
                llRightAction.visibility = View.VISIBLE
            }else{
                llRightAction.visibility = View.GONE
            }
            if ((liveCard.canEdit == AppUtils.YesNo.YES.value || liveCard.canDelete == AppUtils.YesNo.YES.value) ||
                liveCard.canStartnew == AppUtils.YesNo.YES.value){
               ivDots.visibility = View.VISIBLE
            }else{
               ivDots.visibility = View.GONE
            }
        } else {
            val liveCardView = requireView().findViewById<View>(R.id.ll_zoom_live)
            liveCardView.visibility = View.GONE
        }
    }

    /**
     * Native tests open the instructions screen with the test id and access token under request
     * code 69, other tests open their URL in the web view under request code 70; only students log
     * the attempt event.
     */
    fun openTest(model: ContentBaseModel) {
        if (presenter.isStudent()) AppUtils.logEvent(context, "Test attempted OB")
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

    /**
     * Opens the content URL in the PDF viewer, or shows a message when it is empty; only students
     * log the click.
     */
    override fun openFile(contentBaseModel: ContentBaseModel) {

        if (presenter.isStudent()) AppUtils.logEvent(context, "File click student")
        if (!TextUtils.isEmpty(contentBaseModel.url)) {
            startActivity(
                Intent(context, PdfViewerActivity::class.java).putExtra("PARAM_DOC_URL", contentBaseModel.url)
            )
        } else {
            showMessage("Invalid url.")
        }

    }

    /**
     * Opens the stats screen for this course's test, passing the test id, content id, name and
     * remaining attempts.
     */
    fun openTestStats(model: ContentBaseModel) {
        startActivity(Intent(context, StoreTestStatsActivity::class.java).putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_BATCH_TEST_ID", model.testId)
                .putExtra("PARAM_CONTENT_ID", model.id)
                .putExtra("PARAM_TEST_NAME", model.name)
                .putExtra("PARAM_NO_OF_ATTEMPTS", model.numberOfAttemptsRemaining))
    }

    /**
     * Opens one content item in detail view, passing the whole model and this course id, under
     * request code 6008.
     */
    override fun openContent(contentBaseModel: ContentBaseModel) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("PARAM_IS_DETAIL_VIEW", true)
        intent.putExtra("PARAM_AMOUNT", listener?.getCourseId())
        intent.putExtra("PARAM_TITLE", contentBaseModel.name)
        intent.putExtra("PARAM_CONTENT_MODEL", contentBaseModel)
        intent.putExtra("PARAM_COURSE_ID", courseId)
        startActivityForResult(intent, 6008)
    }

    /**
     * Only an applied coupon closes the student sheet and shows the removed message; in every case
     * the course details are fetched again.
     */
    override fun onCouponRemoved(code: String, couponApplied: String?) {
        if(couponApplied != null){
            studentCouponDialog?.dismiss()
            showMessage("Coupon removed")
        }
        presenter.fetchCourseDetails(courseId)
    }

    /**
     * Rebuilds the whole screen from one overview and is called on every load, so each section
     * both shows and hides its views. The order is: layout switch, header and labels, live cards,
     * categories, states, footer, cover, sharing, timings, description, content, resources,
     * faculty, pricing, payment summary or coupons, alert, chat, free content, then the
     * role-specific bottom buttons.
     */
    @SuppressLint("SetTextI18n")
    override fun showOverview(overViewModel: GetOverviewModel.OverViewModel?, savedSelectedState: GetOverviewModel.States) {
        // Switches from the no-connection layout back to the data layout, undoing
        // showNoConnection.
        findViewById<LinearLayout>(R.id.ll_data_present).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_no_connection).visibility = View.GONE

        // Stored first so that computeCourseStatus and click handlers created below read this
        // load.
        this.overViewModel = overViewModel
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).visibility = View.GONE

        val dataModel = overViewModel?.overViewCourseModel
        val metaData = dataModel?.metadata
        // Host gets the metadata only when both the model and its metadata exist; the featured
        // icon is visible only when isFeatured equals YES.
        if (overViewModel != null) {
            metaData?.let {
                listener?.onMetaDataLoaded(it, overViewModel)
                findViewById<ImageView>(R.id.iv_featured_course).visibility = if (it.isFeatured == YesNo.YES.value) View.VISIBLE else View.GONE
            }
        }
        // Only students log the overview click.
        if (presenter.isStudent()) {
            logEvent("Course Overview Click", courseId, dataModel?.details?.name.toString())
        }

        // -1 when metadata is missing. Wherever ValidationUtils.isTrue(showSignUp) holds, taps on
        // state selection, read more, resources, view content, chat and buy are sent to
        // openDeeplink instead of their normal action.
        val showSignUp: Int = metaData?.showSignUp ?: -1

        // The stream card fills ll_live_stream and the zoom card fills ll_zoom_live; each method
        // hides its card when the model has none.
        val liveCard: BatchDetailsModel.LiveCard? = overViewModel?.overViewCourseModel?.liveCard
        showLiveStreamCard(liveCard)

        val zoomLiveCard: BatchDetailsModel.LiveCard? = overViewModel?.overViewCourseModel?.zoomLiveCard
        showLiveCard(zoomLiveCard)

        val likes: GetOverviewModel.Likes? = overViewModel?.overViewCourseModel?.likes

        // The likes icon and count appear only with an icon and a count that is neither empty nor
        // "0": a count of "12" shows both, "0" hides both.
        if (StringUtils.isTextNotEmpty(likes?.icon)) {
            likes?.value?.let { likesValue ->
                if (likesValue.isNotEmpty() && likesValue != "0") {
                    findViewById<ImageView>(R.id.iv_likes_icon).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_likes_value).visibility = View.VISIBLE

                    ViewUtils.loadImage(
                        findViewById(R.id.iv_likes_icon),
                        likes.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_placeholder)
                    )

                    findViewById<TextView>(R.id.tv_likes_value).text = likesValue
                } else {
                    findViewById<ImageView>(R.id.iv_likes_icon).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_likes_value).visibility = View.GONE
                }
            }
        } else {
            findViewById<ImageView>(R.id.iv_likes_icon).visibility = View.GONE
            findViewById<TextView>(R.id.tv_likes_value).visibility = View.GONE
        }

        // No label hides both label views; with a label, its text shows and its text and
        // background colors apply only when those strings are non-empty.
        if (dataModel?.label == null) {
            findViewById<LinearLayout>(R.id.llLabel).visibility = View.GONE
            findViewById<TextView>(R.id.tv_label_data).visibility = View.GONE
        } else {
            dataModel.label?.let {
                if (StringUtils.isTextNotEmpty(it.text)) {
                    findViewById<TextView>(R.id.tv_label_data).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_label_data).text = it.text
                    if (it.txtColor.isNotEmpty()) {
                        findViewById<TextView>(R.id.tv_label_data).setTextColor(Color.parseColor(it.txtColor))
                    }
                    if (it.bgColor.isNotEmpty()) {
                        findViewById<TextView>(R.id.tv_label_data).setBackgroundColor(Color.parseColor(it.bgColor))
                    }
                } else {
                    findViewById<TextView>(R.id.tv_label_data).visibility = View.GONE
                }
            }
        }

        val samplingLabelModel =
            overViewModel?.overViewCourseModel?.samplingLabel
        // The sampling strip shows only for a non-empty text, and its color only applies when one
        // is given.
        if (samplingLabelModel != null && samplingLabelModel.text.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.ll_sampling_info).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_sampling_label).text = samplingLabelModel.text
            if (samplingLabelModel.txtColor.isNotEmpty()) {
                findViewById<TextView>(R.id.tv_sampling_label)
                    .setTextColor(Color.parseColor(samplingLabelModel.txtColor))
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_sampling_info).visibility = View.GONE
        }

        val importInfo = overViewModel?.overViewCourseModel?.importInfo
        // An import info with empty text hides its strip; with no import info at all the strip
        // keeps the visibility it already had.
        if (importInfo != null) {
            if (importInfo.text.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.ll_import_info).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_import_info).text = importInfo.text
            } else {
                findViewById<LinearLayout>(R.id.ll_import_info).visibility = View.GONE
            }
        }

        // Joins each category name and then its sub category names, every one followed by a space:
        // category Maths with subs Algebra and Geometry, then category Physics, gives "Maths
        // Algebra Geometry Physics ". An empty result hides the line.
        val categoryList = overViewModel?.overViewCourseModel?.categories
        if (categoryList != null) {
            val strBuilder = StringBuilder()
            for (response in categoryList) {
                strBuilder.append("${response.name} ")
                val subCat: ArrayList<NameId>? = response.subCat
                if (subCat != null) {
                    for (nameId in subCat) {
                        strBuilder.append("${nameId.name} ")
                    }
                }
            }
            if (strBuilder.isNotEmpty()) {
                findViewById<TextView>(R.id.tv_cat_sub).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_cat_sub).text = strBuilder
            } else {
                findViewById<TextView>(R.id.tv_cat_sub).visibility = View.GONE
            }
        }

        // The final visibility of state selection is decided further down by the non-empty check,
        // which also wires the tap.
        if (overViewModel?.overViewCourseModel?.states == null) {
            findViewById<LinearLayout>(R.id.ll_state_selection).visibility = View.GONE
        }

        // The card data is copied into a new list before it reaches the footer adapter, so the
        // adapter does not hold the model's list; null or empty card data hides the footer.
        val footerModels: ArrayList<CourseFooterModel>? = overViewModel?.overViewCourseModel?.cardData
        if (footerModels == null) {
            findViewById<RecyclerView>(R.id.rv_footer).visibility = View.GONE
        } else if (footerModels.size > 0) {
            val footerList: ArrayList<CourseFooterModel> = arrayListOf()
            for (model1 in footerModels) {
                footerList.add(model1)
            }
            footerAdapter?.updateList(footerList)
            findViewById<RecyclerView>(R.id.rv_footer).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.rv_footer).visibility = View.GONE
        }

        // With at least one state, tapping opens the sign-up deep link when sign-up is required
        // and otherwise asks the host to show the state choice.
        if (!overViewModel?.overViewCourseModel?.states.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ll_state_selection).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_state_selection).setOnClickListener {
                if (ValidationUtils.isTrue(showSignUp)) {
                    openDeeplink(null)
                } else {
                    listener?.onStateSelectionClicked()
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_state_selection).visibility = View.GONE
        }
        // The saved state is kept even when its name is empty, but only a non-empty name replaces
        // the Purchasing in text.
        this.selectedState = savedSelectedState
        if (!TextUtils.isEmpty(savedSelectedState.name)) {
            findViewById<TextView>(R.id.tv_state_selected).text = "Purchasing in ${selectedState?.name}"
        }
        // The view on web row is only made visible, when isAvailableOnWeb equals 1; this method
        // never hides it.
        if (overViewModel?.overViewCourseModel?.details?.isAvailableOnWeb == 1) {
            findViewById<LinearLayout>(R.id.ll_view_on_web).visibility = View.VISIBLE
        }

        // The cover loads with a placeholder; with a thumbnail the frame's foreground overlay is
        // removed, and without one the course name is drawn on the cover instead.
        ViewUtils.loadImage(findViewById(R.id.iv_course_cover),
            overViewModel?.overViewCourseModel?.details?.thumbnail, R.drawable.course_placeholder)

        if (!TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.thumbnail)) {
            findViewById<FrameLayout>(R.id.layout_iv_cover).foreground = null
        } else {
            findViewById<TextView>(R.id.tv_cover_course_name).text =
                overViewModel?.overViewCourseModel?.details?.name
        }

        findViewById<TextView>(R.id.tv_course_name).text = overViewModel?.overViewCourseModel?.details?.name
        listener?.onCourseNameLoaded(overViewModel?.overViewCourseModel?.details?.name)
        // An empty share URL hides both share buttons; otherwise the URL is stored in courseLink
        // and both buttons, plus the view-all coupons tap, are wired. Overviews without a share
        // URL leave that coupons tap unwired.
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.shareUrl)) {
            findViewById<LinearLayout>(R.id.ll_whatsapp_btn).visibility = View.GONE
            findViewById<ImageView>(R.id.ll_share_course).visibility = View.GONE
        } else {
            courseLink = overViewModel?.overViewCourseModel?.details?.shareUrl
            findViewById<LinearLayout>(R.id.ll_whatsapp_btn).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_whatsapp_btn).setOnClickListener {

                // Role-specific share events: students and tutors each log their own, other roles
                // log none.
                if (presenter.isStudent()) AnalyticsHelper.logStudentEvent(
                    requireContext(), "Share course click student"
                )
                else if (presenter.isTutor()) AnalyticsHelper.logTutorEvent(
                    requireContext(), "Share course click tutor"
                )

                // Share analytics carry the source, course id, name and, when one exists, the
                // computed course status.
                val props: HashMap<String, Any?> = HashMap()
                props["shareFrom"] = "WhatsApp Share"
                props["courseId"] = courseId
                props["courseName"] = overViewModel?.overViewCourseModel?.details?.name.toString()
                val courseStatus = computeCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackCourseShared(activity!!, props)

                UxCamHelper.getInstance().shareCourseOnWhatsApp(isLive, overViewModel?.overViewCourseModel?.details?.name, overViewModel?.overViewCourseModel?.details?.shareUrl, requireContext())
            }

            // Peek height 0 with the expanded state means the sheet opens fully and shows nothing
            // in a collapsed state.
            findViewById<TextView>(R.id.tv_emblem_viewAllCoupons).setOnClickListener {
                resellerCouponsDialog?.show()
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetBehavior?.peekHeight = 0
            }

            findViewById<ImageView>(R.id.ll_share_course).setOnClickListener {
                if (presenter.isStudent()) AnalyticsHelper.logStudentEvent(
                    requireContext(), "Share course click student"
                )
                else if (presenter.isTutor()) AnalyticsHelper.logTutorEvent(
                    requireContext(), "Share course click tutor"
                )

                val props: HashMap<String, Any?> = HashMap()
                props["shareFrom"] = "Default Share"
                props["courseId"] = courseId
                props["courseName"] = overViewModel?.overViewCourseModel?.details?.name.toString()
                val courseStatus = computeCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackCourseShared(activity!!, props)

                // The generic share receives an empty string when the model has no share URL.
                UxCamHelper.getInstance().shareCourse(overViewModel?.overViewCourseModel?.details?.shareUrl ?: "", requireContext())
            }
        }

        // The share status line shows only when the overview has a non-empty status.
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.shareStatus)) {
            findViewById<TextView>(R.id.tv_share_status).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_share_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_share_status).text =
                overViewModel?.overViewCourseModel?.details?.shareStatus
        }

        // Without an expiry date the row reads Duration with the duration text; with one it reads
        // Expires At with the date reformatted between the two date formats in string resources.
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.courseExpiresAt)) {
            findViewById<TextView>(R.id.tv_timings_label).text = "Duration: "
            findViewById<TextView>(R.id.tv_timings).text =
                overViewModel?.overViewCourseModel?.details?.duration
        } else {
            findViewById<TextView>(R.id.tv_timings_label).text = "Expires At: "
            findViewById<TextView>(R.id.tv_timings).text =
                StringUtils.formatDate(
                    overViewModel?.overViewCourseModel?.details?.courseExpiresAt,
                    getString(R.string.date_format_Z_gmt),
                    getString(R.string.date_format_date_month_year)
                )
        }
        // Text is set before trimLength and originalLength are compared so both reflect this
        // description; Read More appears only when the trimmed length is below the original
        // length, that is when the text was cut.
        findViewById<ExpandableTextView>(R.id.tv_course_desc).text =
            overViewModel?.overViewCourseModel?.details?.description
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.description)) {
            findViewById<ExpandableTextView>(R.id.tv_course_desc).visibility = View.GONE
            findViewById<TextView>(R.id.tv_read_more).visibility = View.GONE
        } else {
            findViewById<ExpandableTextView>(R.id.tv_course_desc).visibility = View.VISIBLE
            if (findViewById<ExpandableTextView>(R.id.tv_course_desc).trimLength <
                findViewById<ExpandableTextView>(R.id.tv_course_desc).originalLength
            ) {
                findViewById<TextView>(R.id.tv_read_more).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tv_read_more).visibility = View.GONE
            }

            if (findViewById<ExpandableTextView>(R.id.tv_course_desc).isTrimmed()) {
                findViewById<TextView>(R.id.tv_read_more).text = "Read More"
            } else {
                findViewById<TextView>(R.id.tv_read_more).text = "Read Less"
            }

            // With sign-up required the tap opens the sign-up deep link; otherwise the label is
            // set to the state that follows the toggle, then the description toggles between
            // trimmed and full.
            findViewById<TextView>(R.id.tv_read_more).setOnClickListener {
                if (ValidationUtils.isTrue(showSignUp)) {
                    openDeeplink("Read More Click")
                } else {
                    if (findViewById<ExpandableTextView>(R.id.tv_course_desc).isTrimmed()) {
                        findViewById<TextView>(R.id.tv_read_more).text = "Read Less"
                    } else {
                        findViewById<TextView>(R.id.tv_read_more).text = "Read More"
                    }
                    findViewById<ExpandableTextView>(R.id.tv_course_desc).toggleTrim()
                }
            }
        }

        // With sign-up required this tap does nothing; only the content button leads to sign-up.
        findViewById<LinearLayout>(R.id.ll_resources).setOnClickListener {
            if (!ValidationUtils.isTrue(showSignUp)) {
                listener?.openCourseContent()
            }
        }

        // With sign-up required, the content button shows the sign-up text and loses its arrow.
        if (ValidationUtils.isTrue(showSignUp)) {
            findViewById<TextView>(R.id.viewContentText).text = "Sign up to see course contents"
            findViewById<ImageView>(R.id.viewContentArrow).visibility = View.GONE
        }

        // Sends the content action with the course id as a string, name and status, then asks the
        // host to open the course content.
        findViewById<LinearLayout>(R.id.btn_view_content).setOnClickListener {
            if (ValidationUtils.isTrue(showSignUp)) {
                openDeeplink("Click on Sign Up to see course contents")
            } else {
                val props: HashMap<String, Any?> = HashMap()
                props["ACTION"] = "All Content Button Click"
                props["courseId"] = courseId.toString()
                props["courseName"] = overViewModel?.overViewCourseModel?.details?.name.toString()

                val courseStatus = computeCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackCourseAction(requireContext(), props)
                listener?.openCourseContent()
            }
        }

        if (overViewModel?.overViewCourseModel?.resources?.videos != null && overViewModel.overViewCourseModel?.resources?.files != null && overViewModel.overViewCourseModel?.resources?.tests != null) {
            // All three empty or all three present: show every resource tile
            if (overViewModel.overViewCourseModel?.resources?.videos!! == 0 && overViewModel.overViewCourseModel?.resources?.files!! == 0 && overViewModel.overViewCourseModel?.resources?.tests!! == 0 ||
                overViewModel.overViewCourseModel?.resources?.videos!! > 0 && overViewModel.overViewCourseModel?.resources?.files!! > 0 && overViewModel.overViewCourseModel?.resources?.tests!! > 0
            ) {
                // For example videos 5, files 3 and tests 2, or all three 0, shows every tile.
                findViewById<RelativeLayout>(R.id.video_layout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.file_layout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.test_layout).visibility = View.VISIBLE
            } else {
                // Mixed counts, such as videos 5, files 0 and tests 2, hide only the empty tiles;
                // this branch never makes a tile visible again.
                if (overViewModel.overViewCourseModel?.resources?.videos == 0) {
                    findViewById<RelativeLayout>(R.id.video_layout).visibility = View.GONE
                }
                if (overViewModel.overViewCourseModel?.resources?.files == 0) {
                    findViewById<RelativeLayout>(R.id.file_layout).visibility = View.GONE
                }
                if (overViewModel.overViewCourseModel?.resources?.tests == 0) {
                    findViewById<RelativeLayout>(R.id.test_layout).visibility = View.GONE
                }
            }
        }
        // Each count goes on a two-line label, so 12 videos reads "12" above "Videos"; a missing
        // count is formatted as null.
        findViewById<TextView>(R.id.tv_num_videos).text =
            String.format("%d\nVideos", overViewModel?.overViewCourseModel?.resources?.videos)
        findViewById<TextView>(R.id.tv_num_files).text =
            String.format("%d\nFiles", overViewModel?.overViewCourseModel?.resources?.files)
        findViewById<TextView>(R.id.tv_num_tests).text =
            String.format("%d\nTests", overViewModel?.overViewCourseModel?.resources?.tests)

        val videoRestrictionModel: GetOverviewModel.VideoRestrictionModel? =
            overViewModel?.overViewCourseModel?.videoRestrictionModel

        val samplingData: GetOverviewModel.SamplingData? = overViewModel?.overViewCourseModel?.samplingData

        // True when a restriction model exists with web video allowed or video restricted and at
        // least one restriction text, or when sampling is enabled, its hint is allowed and the
        // hint text is non-empty. For example, a restricted video with one text gives true;
        // sampling enabled with showHint off and no restriction model gives false.
        val ivInfoEnabled = !((!ValidationUtils.isTrue(videoRestrictionModel?.isWebVideoAllowed) &&
                    !ValidationUtils.isTrue(videoRestrictionModel?.isVideoRestricted)) ||
                    videoRestrictionModel == null ||
                videoRestrictionModel.restrictionTexts == null ||
                videoRestrictionModel.restrictionTexts.isEmpty()) ||
                (!(!ValidationUtils.isTrue(samplingData?.isEnabled) || !ValidationUtils.isTrue(samplingData?.showHint) ||
                samplingData?.hintText == null || samplingData.hintText!!.isEmpty()))

        findViewById<TextView>(R.id.iv_video_restriction).visibility = ValidationUtils.toVisibility(ivInfoEnabled)
        findViewById<TextView>(R.id.iv_video_restriction).setOnClickListener {
            if (!ivInfoEnabled) {
                return@setOnClickListener
            }

            // The sampling hint is included whenever sampling is enabled, and the restriction
            // texts fall back to an empty list, before both lists open in the recipient sheet.
            val hintTexts = arrayListOf<String>()
            if (ValidationUtils.isTrue(samplingData?.isEnabled)) {
                samplingData?.hintText?.let { it1 -> hintTexts.add(it1) }
            }

            showRecipientList(videoRestrictionModel?.restrictionTexts ?: emptyList(), hintTexts)
        }

        // Without a creator both faculty rows hide; with one, name, institute and phone fill them.
        if (overViewModel?.overViewCourseModel?.createdBy == null) {
            findViewById<LinearLayout>(R.id.ll_faculty_label).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_faculty).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_faculty_label).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_faculty).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_faculty_name).text =
                overViewModel.overViewCourseModel?.createdBy?.name
            findViewById<TextView>(R.id.tv_coaching_name).text =
                overViewModel.overViewCourseModel?.createdBy?.institute
            findViewById<TextView>(R.id.tv_faculty_mobile).text =
                overViewModel.overViewCourseModel?.createdBy?.phoneNumber
            // Logs the call event for the current role, tutor or otherwise, then dials the
            // creator's number.
            findViewById<TextView>(R.id.tv_faculty_mobile).setOnClickListener {

                if (presenter.isTutor()) {
                    AnalyticsHelper.logTutorEvent(requireContext(), "Reseller call click")
                } else {
                    AnalyticsHelper.logStudentEvent(requireContext(), "Reseller call click")
                }

                AppUtils.dialPhoneNumber(
                    requireContext(),
                    overViewModel.overViewCourseModel?.createdBy?.phoneNumber
                )
            }
            // The permissions link shows only when the creator shares at least one permission; its
            // label is Edit Permissions when canEditPermissions is 1 and View Permissions
            // otherwise, and keeps the layout text when metadata is missing.
            if (!overViewModel.overViewCourseModel?.createdBy?.sharedPermissions.isNullOrEmpty()
                && overViewModel.overViewCourseModel?.createdBy?.sharedPermissions?.size!! >= 1
            ) {
                findViewById<TextView>(R.id.tv_view_permissions).visibility = View.VISIBLE

                metaData?.let {
                    if (it.canEditPermissions == 1) {
                        findViewById<TextView>(R.id.tv_view_permissions).text = "Edit Permissions"
                    } else {
                        findViewById<TextView>(R.id.tv_view_permissions).text = "View Permissions"
                    }
                }

                // Sends a view-permissions event and a generic course action event, then opens the
                // permissions screen in edit or view mode depending on canEditPermissions.
                findViewById<TextView>(R.id.tv_view_permissions).setOnClickListener {
                    val props: HashMap<String, Any?> = HashMap()
                    props["courseId"] = courseId
                    props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()
                    val courseStatus = computeCourseStatus()
                    if (courseStatus != null) {
                        props["courseStatus"] = courseStatus
                    }

                    CourseEventsTracker.trackViewPermissions(activity!!, props)

                    val actionProps: HashMap<String, Any?> = HashMap()
                    actionProps["ACTION"] = "View permissions click"
                    actionProps["courseId"] = courseId.toString()
                    actionProps["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()
                    val actionCourseStatus = computeCourseStatus()
                    if (actionCourseStatus != null) {
                        actionProps["courseStatus"] = actionCourseStatus
                    }

                    CourseEventsTracker.trackCourseAction(requireContext(), actionProps)

                    val canEditPermissions = (metaData?.canEditPermissions ?: 0) == 1
                    activity?.let { ac ->
                        val intent = overViewModel.overViewCourseModel?.details?.name?.let { it1 ->
                            CourseResellPermissionsActivity.createIntent(
                                requireContext(),
                                courseId,
                                it1,
                                if (canEditPermissions) "Edit Permissions" else "View Permissions",
                                overViewModel.overViewCourseModel?.createdBy?.sharedPermissions!!,
                                if (canEditPermissions) 1 else 0
                            )
                        }
                        // Started from the host activity with request code 12323, so the result is
                        // delivered to the activity's onActivityResult rather than this
                        // fragment's.
                        ac.startActivityForResult(intent, 12323)
                    }
                }
            } else {
                findViewById<TextView>(R.id.tv_view_permissions).visibility = View.GONE
            }
        }

        // Three pricing layouts: not a preview shows the buyer breakdown; a preview with resale
        // pricing and isPriceDetails present shows the reseller preview; any other preview shows
        // the buyer breakdown again. No price details hides both layouts.
        if (overViewModel?.overViewCourseModel?.priceDetails != null) {
            if (overViewModel.overViewCourseModel?.priceDetails?.isPreview == YesNo.NO.value) {
                findViewById<LinearLayout>(R.id.ll_un_purchased).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_price_preview).visibility = View.GONE

                val coursePrice = overViewModel.overViewCourseModel?.priceDetails?.coursePrice
                val discount = overViewModel.overViewCourseModel?.priceDetails?.discount
                val totalHandlingCharges = overViewModel.overViewCourseModel?.priceDetails?.handlingCharges

                // Course price and discount are formatted as they arrive with two decimals, while
                // the final amounts further down are divided by 100 first.
                findViewById<TextView>(R.id.tv_price).text =
                    String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)

                // A discount of zero or less hides its row, and this branch never shows it again.
                if (discount != null && discount > 0) {
                    findViewById<TextView>(R.id.tv_discount).text =
                        String.format("-%s%.2f", getString(R.string.rupee_symbol), discount)
                } else {
                    findViewById<LinearLayout>(R.id.ll_course_discount).visibility = View.GONE
                }

                // The handling charge row shows only for a positive charge, but its text is set
                // either way.
                if (totalHandlingCharges != null && totalHandlingCharges > 0) {
                    findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility =
                        View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility =
                        View.GONE
                }

                findViewById<TextView>(R.id.tv_internet_handling_charges).text =
                    String.format(
                        "%s%.2f",
                        getString(R.string.rupee_symbol),
                        totalHandlingCharges
                    )

                // Students see totalPayableAmount / 100 and others totalAmount / 100, so 49900
                // reads as 499.00 after the rupee symbol; a totalAmount of -1 hides the price
                // details block instead.
                if (presenter.isStudent()) {
                    overViewModel.overViewCourseModel?.priceDetails?.let {
                        findViewById<TextView>(R.id.tv_final_price).text =
                            String.format("%s%.2f", getString(R.string.rupee_symbol), it.totalPayableAmount / 100f)
                    }
                } else {
                    overViewModel.overViewCourseModel?.priceDetails?.let {
                        if (it.totalAmount == -1L) {
                            findViewById<LinearLayout>(R.id.ll_price_details).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tv_final_price).text =
                                String.format(
                                    "%s%.2f",
                                    getString(R.string.rupee_symbol),
                                    it.totalAmount / 100f
                                )
                        }
                    }
                }

                // The terms line shows only with a terms URL; the span logs the click, sends a
                // terms event and opens the URL.
                if (TextUtils.isEmpty(overViewModel.overViewCourseModel?.details?.tncUrl)) {
                    findViewById<TextView>(R.id.tv_t_c).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_t_c).visibility = View.VISIBLE
                    try {
                        val text = getString(R.string.video_store_t_c)
                        val ss = SpannableString(text)
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                if (presenter.isTutor()) AnalyticsHelper.logTutorEvent(
                                    requireContext(), "T&C click store"
                                )
                                else AnalyticsHelper.logStudentEvent(
                                    requireContext(), "T&C click store"
                                )

                                val props: HashMap<String, Any?> = HashMap()
                                props["courseId"] = courseId
                                props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()
                                val courseStatus = computeCourseStatus()
                                if (courseStatus != null) {
                                    props["courseStatus"] = courseStatus
                                }

                                CourseEventsTracker.trackTermsClick(activity!!, props)

                                AppUtils.openUrl(
                                    requireContext(),
                                    overViewModel.overViewCourseModel?.details?.tncUrl
                                )
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                            }
                        }
                        // The link covers the fixed character range 40 until 59 of the terms
                        // string; a string shorter than that makes setSpan throw, and the catch
                        // only logs it.
                        ss.setSpan(clickableSpan, 40, 59, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.tv_t_c).text = ss
                        findViewById<TextView>(R.id.tv_t_c).movementMethod = LinkMovementMethod.getInstance()
                        findViewById<TextView>(R.id.tv_t_c).highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                    }
                }

                // A price breakup takes precedence over resale pricing; either call rebuilds
                // pricingDialog, which the pricing link shows, and only the breakup tap sends an
                // analytics event here.
                if (overViewModel.overViewCourseModel?.priceDetails?.priceBreakup != null) {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_resale_pricing).text = "Pricing Breakup"
                    showPriceBreakup(overViewModel.overViewCourseModel?.priceDetails?.priceBreakup!!)
                    findViewById<TextView>(R.id.tv_resale_pricing).setOnClickListener {
                        val props: HashMap<String, Any?> = HashMap()
                        props["courseId"] = courseId
                        props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()

                        CourseEventsTracker.trackPricingBreakupClick(activity!!, props)
                        pricingDialog?.show()
                    }
                } else if (overViewModel.overViewCourseModel?.priceDetails?.resalePricing != null) {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_resale_pricing).text = "Resale Pricing"
                    showResalePricingSheet(overViewModel.overViewCourseModel?.priceDetails?.resalePricing!!)
                    findViewById<TextView>(R.id.tv_resale_pricing).setOnClickListener {
                        pricingDialog?.show()
                    }
                } else {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.GONE
                }
            } else if (overViewModel.overViewCourseModel?.priceDetails?.resalePricing != null &&
                overViewModel.overViewCourseModel?.priceDetails?.isPriceDetails != null
            ) {
                // Reseller preview: the heading depends on isPriceEditable being 1, and the
                // minimum price and share are shown as given, so a share of 30 reads 30%.
                findViewById<LinearLayout>(R.id.ll_price_preview).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_un_purchased).visibility = View.GONE

                if (metaData != null && metaData.isPriceEditable == 1) {
                    findViewById<TextView>(R.id.tvResellerText).text = "Minimum course price you can sell this for"
                } else {
                    findViewById<TextView>(R.id.tvResellerText).text = "Course price for your students"
                }

                findViewById<TextView>(R.id.tv_min_course_value).text =
                    String.format(
                        "%s%s",
                        getString(R.string.rupee_symbol),
                        overViewModel.overViewCourseModel?.priceDetails?.resalePricing?.resellerMinimumPrice
                    )
                findViewById<TextView>(R.id.tv_percent_resale_share).text =
                    String.format("%s%%", overViewModel.overViewCourseModel?.priceDetails?.resalePricing?.resellerShare)

                if (!TextUtils.isEmpty(overViewModel.overViewCourseModel?.priceDetails?.resalePricing?.description)) {
                    findViewById<LinearLayout>(R.id.llDescription).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_description).text =
                        overViewModel.overViewCourseModel?.priceDetails?.resalePricing?.description
                } else {
                    findViewById<LinearLayout>(R.id.llDescription).visibility = View.GONE
                }

                // The terms checkbox starts checked, and the tutor's Add to my Course button
                // refuses to continue while it is unchecked. Its link covers characters 30 until
                // 50 of the terms string, and a failure to place it is only logged.
                if (!TextUtils.isEmpty(overViewModel.overViewCourseModel?.priceDetails?.tncUrl)) {
                    try {
                        val text = getString(R.string.t_c_generic_text)
                        val ss = SpannableString(text)
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                AppUtils.openUrl(
                                    requireContext(),
                                    overViewModel.overViewCourseModel?.priceDetails?.tncUrl
                                )
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                            }
                        }
                        ss.setSpan(clickableSpan, 30, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<CheckBox>(R.id.cb_resale_t_c).isChecked = true
                        findViewById<CheckBox>(R.id.cb_resale_t_c).text = ss
                        findViewById<CheckBox>(R.id.cb_resale_t_c).movementMethod = LinkMovementMethod.getInstance()
                        findViewById<CheckBox>(R.id.cb_resale_t_c).highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                    }
                }

                // The resale price row needs isPriceDetails equal to YES plus both a price and a
                // discount; a discount of zero or less hides only the discount line.
                if (overViewModel.overViewCourseModel?.priceDetails?.isPriceDetails != YesNo.YES.value) {
                    findViewById<LinearLayout>(R.id.ll_resale_price).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_resale_price).visibility = View.VISIBLE
                    val coursePrice = overViewModel.overViewCourseModel?.priceDetails?.coursePrice
                    val discount = overViewModel.overViewCourseModel?.priceDetails?.discount
                    if (coursePrice != null && discount != null) {
                        findViewById<TextView>(R.id.tv_price_resale).text =
                            String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)
                        if (discount > 0) {
                            findViewById<TextView>(R.id.tv_discount_resale).text =
                                String.format("%s%.2f", getString(R.string.rupee_symbol), discount)
                        } else {
                            findViewById<LinearLayout>(R.id.ll_discount_resale).visibility = View.GONE
                        }
                    } else {
                        findViewById<LinearLayout>(R.id.ll_resale_price).visibility = View.GONE
                    }
                }
            } else {
                // Preview without resale data falls back to the buyer breakdown, with the same
                // formatting rules as above.
                findViewById<LinearLayout>(R.id.ll_un_purchased).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_price_preview).visibility = View.GONE

                val coursePrice = overViewModel.overViewCourseModel?.priceDetails?.coursePrice
                val discount = overViewModel.overViewCourseModel?.priceDetails?.discount
                val totalHandlingCharges = overViewModel.overViewCourseModel?.priceDetails?.handlingCharges

                findViewById<TextView>(R.id.tv_price).text =
                    String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)

                if (discount != null && discount > 0) {
                    // a coupon applied after a load without one brings the hidden row back
                    findViewById<LinearLayout>(R.id.ll_course_discount).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_discount).text =
                        String.format("-%s%.2f", getString(R.string.rupee_symbol), discount)
                } else {
                    findViewById<LinearLayout>(R.id.ll_course_discount).visibility = View.GONE
                }

                findViewById<TextView>(R.id.tv_internet_handling_charges).text =
                    String.format(
                        "%s%.2f",
                        getString(R.string.rupee_symbol),
                        totalHandlingCharges
                    )

                if (presenter.isStudent()) {
                    overViewModel.overViewCourseModel?.priceDetails?.let {
                        findViewById<TextView>(R.id.tv_final_price).text =
                            String.format("%s%.2f", getString(R.string.rupee_symbol), it.totalPayableAmount / 100f)
                    }
                } else {
                    overViewModel.overViewCourseModel?.priceDetails?.let {
                        if (it.totalAmount == -1L) {
                            findViewById<LinearLayout>(R.id.ll_price_details).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tv_final_price).text =
                                String.format(
                                    "%s%.2f",
                                    getString(R.string.rupee_symbol),
                                    it.totalAmount / 100f
                                )
                        }
                    }
                }

                if (TextUtils.isEmpty(overViewModel.overViewCourseModel?.details?.tncUrl)) {
                    findViewById<TextView>(R.id.tv_t_c).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_t_c).visibility = View.VISIBLE
                    try {
                        val text = getString(R.string.video_store_t_c)
                        val ss = SpannableString(text)
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                if (presenter.isTutor()) AnalyticsHelper.logTutorEvent(
                                    requireContext(), "T&C click store"
                                )
                                else AnalyticsHelper.logStudentEvent(
                                    requireContext(), "T&C click store"
                                )

                                AppUtils.openUrl(
                                    requireContext(),
                                    overViewModel.overViewCourseModel?.details?.tncUrl
                                )
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                            }
                        }
                        ss.setSpan(clickableSpan, 40, 59, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.tv_t_c).text = ss
                        findViewById<TextView>(R.id.tv_t_c).movementMethod = LinkMovementMethod.getInstance()
                        findViewById<TextView>(R.id.tv_t_c).highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                    }
                }

                if (overViewModel.overViewCourseModel?.priceDetails?.priceBreakup != null) {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_resale_pricing).text = "Pricing Breakup"
                    showPriceBreakup(overViewModel.overViewCourseModel?.priceDetails?.priceBreakup!!)
                    findViewById<TextView>(R.id.tv_resale_pricing).setOnClickListener {
                        pricingDialog?.show()
                    }
                } else if (overViewModel.overViewCourseModel?.priceDetails?.resalePricing != null) {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_resale_pricing).text = "Resale Pricing"
                    showResalePricingSheet(overViewModel.overViewCourseModel?.priceDetails?.resalePricing!!)
                    findViewById<TextView>(R.id.tv_resale_pricing).setOnClickListener {
                        pricingDialog?.show()
                    }
                } else {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.GONE
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_un_purchased).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_price_preview).visibility = View.GONE
        }
        // With a payment summary the paid amount is shown as given after the rupee symbol, with no
        // division by 100, and the receipt date only when present.
        if (overViewModel?.overViewCourseModel?.paymentSummary != null) {
            findViewById<LinearLayout>(R.id.ll_payment_summary).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_amount_paid).text =
                "${getString(R.string.rupee_symbol)}${overViewModel.overViewCourseModel?.paymentSummary?.amount}"
            if (!TextUtils.isEmpty(overViewModel.overViewCourseModel?.paymentSummary?.receiptDate)) {
                findViewById<TextView>(R.id.tv_date_purchased).text =
                    StringUtils.formatDate(
                        overViewModel.overViewCourseModel?.paymentSummary?.receiptDate,
                        getString(R.string.date_format_Z_gmt),
                        getString(R.string.date_format_date_month_year)
                    )
            }
            // Sends a receipt download event, then hands the receipt URL to downloadReceipt.
            findViewById<LinearLayout>(R.id.ll_download_receipt).setOnClickListener {
                val props: HashMap<String, Any?> = HashMap()
                props["courseId"] = courseId
                props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()

                val courseStatus = computeCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackReceiptDownload(activity!!, props)
                downloadReceipt(overViewModel.overViewCourseModel?.paymentSummary?.receiptUrl)
            }
        } else {
            // Without a payment summary the price rows get a new adapter and the coupon section is
            // rebuilt on every load; sign-up also builds the coupon sheet first.
            findViewById<LinearLayout>(R.id.ll_payment_summary).visibility = View.GONE

            val rvPriceDetails: RecyclerView = findViewById(R.id.rvPriceDetails)
            rvPriceDetails.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

            val priceDetailsList = arrayListOf<CouponPriceDetail>()
            couponPriceAdapter = PriceBreakdownAdapter(priceDetailsList)
            findViewById<RecyclerView>(R.id.rvPriceDetails).adapter = couponPriceAdapter

            if (ValidationUtils.isTrue(showSignUp)) {
                showCouponSheet()
            }
            setupCouponSection()
        }

        // The alert strip shows only for non-empty alert text.
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.alert)) {
            findViewById<LinearLayout>(R.id.ll_alert).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_alert).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_alert).text = overViewModel?.overViewCourseModel?.alert
        }
        // Chat shows only when the overview names a chat user; the tap opens sign-up, or logs the
        // action and opens the chat when storage and camera permissions are both held.
        if (overViewModel?.overViewCourseModel?.chatUser == null) {
            findViewById<LinearLayout>(R.id.ll_chat).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_chat).visibility = View.VISIBLE
            val chatUser = overViewModel.overViewCourseModel?.chatUser
            findViewById<LinearLayout>(R.id.ll_chat).setOnClickListener {
                if (ValidationUtils.isTrue(showSignUp)) {
                    openDeeplink("Talk to tutor")
                } else {
                    val props: HashMap<String, Any?> = HashMap()
                    props["ACTION"] = "Talk to tutor"
                    props["courseId"] = courseId.toString()
                    props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()
                    val courseStatus = computeCourseStatus()
                    if (courseStatus != null) {
                        props["courseStatus"] = courseStatus
                    }

                    CourseEventsTracker.trackCourseAction(requireContext(), props)

                    if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && checkPermission(
                            Manifest.permission.CAMERA
                        )
                    ) {
                        // The chat window gets the tutor as participant, source 3 and this course
                        // id.
                        val participant = DbParticipant()
                        participant.name = chatUser!!.name
                        participant.userId = chatUser.id
                        participant.imageUrl = chatUser.imageUrl
                        startActivity(
                            Intent(requireContext(), ChatWindowActivity::class.java)
                                .putExtra("Participant_Parcel", participant)
                                .putExtra("CONVERSATION_SOURCE", 3)
                                .putExtra("CONVERSATION_SOURCE_ID", courseId)
                        )
                    } else {
                        // Missing permissions are requested with code 1; onPermissionResult clicks
                        // the chat row again after a grant.
                        val permissions = presenter.getPermissionRequests(
                            arrayOf(
                                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        )
                        requestPermissions(1, *permissions)
                    }
                }
            }
        }

        // The next refresh passes true to fetchOverview only when this course is purchased.
        val isPurchased = metaData?.isPurchased == YesNo.YES.value
        isFirstLoad = isPurchased

        val freeContent = overViewModel?.overViewCourseModel?.freeContent
        if (freeContent != null && freeContent.size > 0) {
            val limitedFreeContent = ArrayList<Any>()

            // At most three items are previewed: 5 items add indexes 0 to 2 and set hasMoreItems,
            // which the container's click listener receives; 3 or fewer are added whole.
            val hasMoreItems = freeContent.size > 3

            if (hasMoreItems) {
                // Only the first three items are previewed
                for (i in 0..2) {
                    limitedFreeContent.add(freeContent[i])
                }
            } else {
                limitedFreeContent.addAll(freeContent)
            }

            // The adapter gets the purchased flag, the tutor flag, the metadata id (0 without
            // metadata) and the shared content helper.
            freeContentAdapter = CouponAdapter(
                requireContext(),
                limitedFreeContent,
                this@CourseOverviewFragment,
                metaData?.isPurchased == YesNo.YES.value,
                presenter.isTutor(),
                metaData?.id ?: 0
            ).apply { setContentHelper(contentHelper) }

            findViewById<RecyclerView>(R.id.rvFreeContent).layoutManager = LinearLayoutManager(requireContext())
            findViewById<RecyclerView>(R.id.rvFreeContent).adapter = freeContentAdapter

            findViewById<LinearLayout>(R.id.llFreeContentContainer).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.llFreeContentContainer)
                .setOnClickListener(FreeContentClickListener(hasMoreItems, this, overViewModel))
        }

        // Tutor buttons, first match wins: reseller not updated gives Set Selling Price;
        // unpublished gives Publish Course, refused unless canPublishCourse is 1; a price preview
        // gives Add to my Course; otherwise the footer actions replace the bottom button. Tutors
        // never see the header actions.
        if (presenter.isTutor()) {
            findViewById<TextView>(R.id.tv_label_amount_payable).text = "Student pay"
            if (metaData != null && metaData.isResellerUpdated == 0) {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.GONE
                findViewById<Button>(R.id.btn_bottom).text = "Set Selling Price"
                findViewById<Button>(R.id.btn_bottom).setOnClickListener {
                    listener?.onSetSellingPriceClicked()
                }
            } else if (metaData != null && metaData.isPublished == 0) {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.GONE
                findViewById<Button>(R.id.btn_bottom).text = "Publish Course"
                findViewById<Button>(R.id.btn_bottom).setOnClickListener {
                    if (metaData.canPublishCourse == 1) {
                        listener?.onPublishCourseClicked()
                    } else {
                        showToast("Only the owner can publish this Course")
                    }
                }
            } else if (overViewModel?.overViewCourseModel?.priceDetails?.isPreview == YesNo.YES.value) {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.GONE
                findViewById<Button>(R.id.btn_bottom).text = "Add to my Course"
                findViewById<Button>(R.id.btn_bottom).setOnClickListener {
                    val props: HashMap<String, Any?> = HashMap()
                    props["ACTION"] = "Add to my course click"
                    props["courseId"] = courseId.toString()
                    props["courseName"] =
                        overViewModel.overViewCourseModel?.details?.name.toString()
                    val courseStatus = computeCourseStatus()
                    if (courseStatus != null) {
                        props["courseStatus"] = courseStatus
                    }

                    CourseEventsTracker.trackCourseAction(requireContext(), props)

                    // Adding the course needs the resale terms checkbox checked; otherwise a toast
                    // asks for agreement.
                    if (findViewById<CheckBox>(R.id.cb_resale_t_c).isChecked) {
                        presenter.addToMyCourses(courseId)
                    } else {
                        showToast("Agree to T&C please...")
                    }
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(R.id.llHeaderActionContainer).visibility = View.GONE

            // Logs the recommend action, then opens the recommend screen with the metadata id (-1
            // without metadata), the course name or an empty string, and the recommend title and
            // message.
            findViewById<LinearLayout>(R.id.llRecommendCourse).setOnClickListener {
                val props: HashMap<String, Any?> = HashMap()
                props["ACTION"] = "Courses Recommend Click"
                props["courseId"] = courseId.toString()
                props["courseName"] =
                    overViewModel?.overViewCourseModel?.details?.name.toString()
                val courseStatus = computeCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackCourseAction(requireContext(), props)

                startActivity(
                    RecommendCourseActivity.createIntent(
                        requireContext(),
                        metaData?.id ?: -1,
                        overViewModel?.overViewCourseModel?.details?.name ?: "",
                        metaData?.recommendTitle,
                        metaData?.recommendMessage
                    )
                )
            }
        } else {
            // Non-tutors get the header actions, with sharing going through shareCourse.
            findViewById<TextView>(R.id.tv_label_amount_payable).text = "You pay"
            findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llHeaderActionContainer).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.ll_whatsapp_btn_header).setOnClickListener {
                shareCourse(overViewModel?.overViewCourseModel?.details?.name.toString())
            }

            // An isLiked of -1, or no metadata, leaves the like button unstyled and without a tap
            // handler; 1 styles it as liked.
            if (metaData != null && metaData.isLiked != -1) {
                if (metaData.isLiked == 1) {
                    findViewById<TextView>(R.id.tvLikeCourse).text = "Unlike Course"
                    findViewById<TextView>(R.id.tvLikeCourse).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
                    findViewById<LinearLayout>(R.id.llLikeCourse).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r5)
                } else {
                    findViewById<TextView>(R.id.tvLikeCourse).text = "Like Course"
                    findViewById<TextView>(R.id.tvLikeCourse).setTextColor(ContextCompat.getColor(requireContext(), R.color.green_wp))
                    findViewById<LinearLayout>(R.id.llLikeCourse).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_green_r5)
                }
                findViewById<LinearLayout>(R.id.llLikeCourse)
                    .setOnClickListener(LikeClickListener(metaData, this, showSignUp, overViewModel))
            }
            // The buy button shows only for a price preview with a positive payable amount, which
            // is passed to the host with the recommended course flag; a tap opens sign-up when
            // required, else the host's buy flow. Zero hides the button.
            if (overViewModel?.overViewCourseModel?.priceDetails != null &&
                overViewModel.overViewCourseModel?.priceDetails?.isPreview == YesNo.YES.value
            ) {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.VISIBLE
                if (overViewModel.overViewCourseModel?.priceDetails!!.totalPayableAmount > 0) {
                    val totalPayableAmount = overViewModel.overViewCourseModel?.priceDetails!!.totalPayableAmount
                    listener!!.onPayableAmountLoaded(totalPayableAmount)
                    val recommendedCourseAvailable = metaData?.isRecommendedCourseAvailable ?: 0
                    listener!!.setRecommendedCourseAvailable(recommendedCourseAvailable == YesNo.YES.value)
                    findViewById<Button>(R.id.btn_bottom).setOnClickListener {
                        if (ValidationUtils.isTrue(showSignUp)) {
                            openDeeplink("Buy Course")
                        } else {
                            listener!!.onBuyCourseClicked()
                        }
                    }
                } else {
                    findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.GONE
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.GONE
            }
        }
    }

    /**
     * Applies the fetched coupon's code with the couponId stored by showCouponDetails; a coupon
     * without a code does nothing.
     */
    override fun onCouponFetched(couponsModel: CouponsModel) {
        couponsModel.coupon?.code?.let { presenter.applyCoupon(it, courseId,couponId) }
    }

    /**
     * A non-null coupon type means a coupon was applied: the sheet closes and the confirmation
     * shows. The overview reloads either way.
     */
    override fun onCouponResult(appliedCouponCode: String, couponType: String?) {

        if (couponType != null) {
            studentCouponDialog?.dismiss()
            showCouponAppliedDialog(appliedCouponCode)
        }

        presenter.loadOverview(courseId)
    }

    /**
     * The confirmation cannot be cancelled by tapping outside, so it closes through its DONE
     * button and CouponDialogListener.
     */
    fun showCouponAppliedDialog(couponCode: String) {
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
                // Clicking the row again re-runs its handler, which now passes the permission
                // check and opens the chat.
                ll_chat.performClick()
            }

        }

        if (requestCode == 69) {

            if (!hasGranted) {
                showMessage("Storage permission required for downloading receipt !!")
            } else {
                ll_download_receipt.performClick()
            }

        }

    }

    /**
     * Swaps the data layout for the no-connection layout with the given message; showOverview
     * swaps back.
     */
    override fun showNoConnection(msg: String?) {
        ll_data_present.visibility = View.GONE
        ll_no_connection.visibility = View.VISIBLE
        tv_no_connection_msg.text = msg
    }

    /**
     * Stores the state and updates the Purchasing in line only when the name is non-empty.
     */
    fun showSelectedState(state: GetOverviewModel.States) {
        selectedState = state
        if (state.name.isNotEmpty()) {
            tv_state_selected.text = "Purchasing in ${state.name}"
        }
    }

    /**
     * Unlimited attempts (-1) open the test until marks exist, then the stats. With some attempts
     * used, tutors get the test and others the stats, so total 3 and remaining 1 opens stats for a
     * student. Remaining equal to total, such as 3 of 3, opens the test.
     */
    override fun onContentClicked(contentBaseModel: ContentBaseModel, isEnrolled: Boolean) {
        when {
            contentBaseModel.totalAttempts == -1 -> {
                when (contentBaseModel.scoredMarks) {
                    null -> openTest(contentBaseModel)
                    else -> openTestStats(contentBaseModel)
                }
            }
            contentBaseModel.numberOfAttemptsRemaining < contentBaseModel.totalAttempts -> {
                when {
                    presenter.isTutor() -> openTest(contentBaseModel)
                    else -> openTestStats(contentBaseModel)
                }
            }
            else -> openTest(contentBaseModel)
        }
    }

    /**
     * Redeeming needs both a code and a redeem id; a coupon missing either is ignored.
     */
    override fun redeemCoupon(couponsModel: CouponsModel) {

        val couponCode = couponsModel.coupon?.code ?: return
        val redeemId = couponsModel.coupon?.redeemId ?: return

        presenter.redeemCoupon(couponCode, redeemId)

    }

    /**
     * Fills ll_live_stream from the given card with the same visibility rules as the zoom card,
     * adding a timer for scheduled sessions and an eligibility check on taps; a null card hides
     * the view.
     */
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

            if (it.canEdit == YesNo.YES.value)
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

                        // An empty start time is written as "0" into the model, which the timer
                        // below treats as already reached.
                        if (TextUtils.isEmpty(it.cta?.deeplink?.paramOne)) {
                            it.cta?.deeplink?.paramOne = "0"
                        }

                        try {
                            val calendar = Calendar.getInstance()
                            val currentMillis = calendar.timeInMillis
                            val millis = java.lang.Long.valueOf(it.cta?.deeplink!!.paramOne!!)
                            // Delay until the scheduled start, never below 1 ms: a start 60000 ms
                            // ahead fires after 60 seconds, a start in the past fires almost at
                            // once. A start time that is not a number throws and is logged, and no
                            // timer is set.
                            val diff = if (millis - currentMillis < 0) 1L else millis - currentMillis

                            // Switch the card to its live state once the scheduled time is reached.
                            Handler().postDelayed({
                                actionTv.visibility = View.VISIBLE
                                liveTv.visibility = View.VISIBLE
                                // At the start time, users who can join get JOIN NOW, tutors get
                                // GO LIVE, and anyone else keeps the earlier texts, now made
                                // visible.
                                if (presenter.canJoinLive()) {
                                    actionTv.text = "JOIN NOW"
                                    liveTv.text = "Click on Join Now to join the Live class"
                                } else if (presenter.isTutor()) {
                                    actionTv.text = "GO LIVE"
                                    liveTv.text = "Click on Go Live to start your online class"
                                }

                            }, diff)
                        } catch (e: Exception) {
                            AppUtils.logException(e)
                        }

                    }

                }

                // Eligible users open the cta deep link, carrying isExistingSession in paramThree
                // when it equals YES, which writes into the model; others get the live card sheet.
                actionTv.setOnClickListener { _ ->

                    if (it.isLiveClassEligible == 1) {
                        it.cta?.deeplink?.let {deeplinkModel->
                            if (it.cta?.isExistingSession == YesNo.YES.value) {
                                deeplinkModel.paramThree = it.cta?.isExistingSession.toString()
                            }
                            HelpVideoNavigator.openDeeplink(requireContext(), deeplinkModel,null)
                        }
                    } else {
                        showLiveCardSheet(it)
                    }

                }
            } else
                actionTv.visibility = View.GONE

            // Tapping the card itself does the same without setting paramThree, and does nothing
            // when there is no cta.
            ll_live_stream.setOnClickListener { _ ->
                if (it.cta != null) {
                    if (it.isLiveClassEligible == 1) {
                        it.cta?.deeplink?.let { deeplinkModel ->
                            HelpVideoNavigator.openDeeplink(requireContext(), deeplinkModel,null)
                        }
                    } else {
                        showLiveCardSheet(it)
                    }
                }
            }

            if (it.emblem != null) {

                if (!TextUtils.isEmpty(it.emblem?.text)) {
                    bottomTv.visibility = View.VISIBLE
                    bottomTv.text = it.emblem?.text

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

                    try {
                        ViewUtils.tintDrawable(labelLayout.background, Color.parseColor(it.emblem2?.bgColor))
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                    }


                } else
                    labelLayout.visibility = View.GONE

            } else
                labelLayout.visibility = View.GONE

            // The right action area hides only when the card is neither editable nor has a second
            // emblem.
            if (it.canEdit != YesNo.YES.value && it.emblem2 == null) {
                rightLayout.visibility = View.GONE
            } else {
                rightLayout.visibility = View.VISIBLE
            }

            // The dots show when the user can edit, delete or start a new session, which replaces
            // the canEdit-only visibility set earlier.
            if (it.canEdit != YesNo.YES.value && it.canDelete != YesNo.YES.value && it.canStartnew != YesNo.YES.value) {
                ivDot.visibility = View.GONE
            } else {
                ivDot.visibility = View.VISIBLE
            }
        } ?: run {
            ll_live_stream.visibility = View.GONE
        }
    }

    /**
     * Animates between the two alpha values over 250 ms, with FadeUpdateListener applying each
     * value to the view.
     */
    fun animateView(view: View, initialAlpha: Float, finalAlpha: Float) {
        val fadeAnim = ValueAnimator.ofFloat(initialAlpha, finalAlpha)
        fadeAnim.duration = 250
        fadeAnim.addUpdateListener(FadeUpdateListener(view))
        fadeAnim.start()
    }

    /**
     * Replaces pricingDialog with a resale pricing sheet built from the model; it is not shown
     * here, the pricing link shows it. The description row shows only for non-empty text, so a
     * share of 30 reads 30%.
     */
    fun showResalePricingSheet(model: ResalePricingModel) {

        pricingDialog = BottomSheetDialog(activity!!)
        val resalePricingBottomSheet: View = layoutInflater.inflate(R.layout.layout_bottom_sheet_resale_pricing, null)

            val tvMinPrice = resalePricingBottomSheet.findViewById<TextView>(R.id.tv_price)
            tvMinPrice.text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.minPrice)

            val tvDiscount = resalePricingBottomSheet.findViewById<TextView>(R.id.tv_discount)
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
                pricingDialog?.dismiss()
            }


        pricingDialog?.setContentView(resalePricingBottomSheet)
    }

    /**
     * Replaces pricingDialog with a breakup sheet listing selling price, your share and owner
     * share; a handling charge of exactly "0" hides its row, while any other text such as "0.00"
     * shows it.
     */
    fun showPriceBreakup(model: PriceBreakupModel) {
        val activity = activity!!
        pricingDialog = BottomSheetDialog(activity)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_pricing_breakup, null)

        view.findViewById<TextView>(R.id.tv_selling_price).text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.sellingPrice)
        view.findViewById<TextView>(R.id.tv_your_share).text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.yourShare)
        view.findViewById<TextView>(R.id.tv_owner_share).text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.ownerShare)

        if (model.handlingCharges.equals("0", false)) {
            view.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_internet_handling_charges).text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.handlingCharges)
        }

        view.findViewById<TextView>(R.id.btn_done).setOnClickListener { pricingDialog?.dismiss() }
        pricingDialog?.setContentView(view)
    }

    fun showRecipientList(usernameList: List<String>, offlineDownloadList: List<String>) {
        // Returns without showing anything when the fragment has no activity.
        val context = activity ?: return
        bottomSheet = BottomSheetDialog(context)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_recipient_list, null)
        val rvRecipients = view.findViewById<RecyclerView>(R.id.recycler_recipients)
        rvRecipients.layoutManager = LinearLayoutManager(context)
        rvRecipients.itemAnimator = DefaultItemAnimator()

        val recipientList = ArrayList<Any>()

        // A header appears only for a non-empty section, and the divider only when both sections
        // have entries. For example, 2 usernames and 1 offline entry give 6 rows: header, 2 rows,
        // divider, header, 1 row.
        if (usernameList.isNotEmpty()) {
            recipientList.add(SectionHeaderItem("Video Permission"))
        }
        for (username in usernameList) {
            recipientList.add(RecipientItem(username))
        }

        if (offlineDownloadList.isNotEmpty()) {
            if (recipientList.isNotEmpty()) {
                recipientList.add(DividerItem())
            }
            recipientList.add(SectionHeaderItem("Preview Course Feature"))
        }
        for (username in offlineDownloadList) {
            recipientList.add(RecipientItem(username))
        }

        val recipientAdapter = RecipientAdapter(recipientList)
        rvRecipients.adapter = recipientAdapter

        view.findViewById<TextView>(R.id.tv_done).setOnClickListener {
            bottomSheet?.dismiss()
        }

        bottomSheet?.setContentView(view)
        bottomSheet?.show()
    }

    override fun playContent(contentBaseModel: ContentBaseModel) {
        var isCountRestricted: Boolean
        val videoMaxCount = contentBaseModel.videoMaxCount
        // Count and duration limits are off when the value is missing or -1; any other value sets
        // the matching flag passed to the player.
        isCountRestricted = if (videoMaxCount != null) {
            contentBaseModel.videoMaxCount != -1
        } else {
            false
        }
        var isDurationRestricted: Boolean
        isDurationRestricted = if (contentBaseModel.videoMaxDuration != null) {
            contentBaseModel.videoMaxDuration != -1L
        } else {
            false
        }
        if (presenter.isTutor()) {
            AnalyticsHelper.logEvent(context, "Video Clicked")
        } else {
            AnalyticsHelper.logStudentEvent(context, "Video Clicked")
        }

        if (presenter.isStudent()) {
            AnalyticsHelper.logStudentEvent(context, "Video play student")
        }
        // Video types are matched case-sensitively. A match opens the video screen with the id
        // extracted from the URL and returns.
        if (contentBaseModel.videoType.equals(AppConstants.VideoType.YOUTUBE.type, false)) {
            startActivity(Intent(context, PlayVideoActivity::class.java)
                    .putExtra("PARAM_SOURCE", "Course")
                    .putExtra("PARAM_SOURCE_ID", courseId.toString())
                    .putExtra("PARAM_IS_HIDE_SUGGESTION", true)
                    .putExtra("PARAM_VIDEO_ID", VideoUrlUtils.getVideoId(contentBaseModel.url)))
            return
        }
        // For hosted videos a last seek equal to the full duration is reset to 0 so a finished
        // video starts over; the model gets this course id and opens with request code 71.
        if (contentBaseModel.videoType.equals(AppConstants.VideoType.EXO_HOSTED.type, false)) {
            val lastSeek = contentBaseModel.lastSeek
            val fullDuration = contentBaseModel.durationInMiliSecond
            if (lastSeek != null && lastSeek == fullDuration) {
                contentBaseModel.lastSeek = 0
            }
            contentBaseModel.courseId = courseId
            startActivityForResult(OnlineExoPlayerActivity.createIntent(requireContext(), contentBaseModel, 1), 71)
            return
        }
        // Any other type opens the JWPlayerActivity screen with the key, metadata, restriction
        // flags and sampling settings; the URL is added only when non-empty, and the result comes
        // back under request code 71.
        val intent = Intent(context, JWPlayerActivity::class.java)
                .putExtra("PARAM_KEY", contentBaseModel.vidKey)
                .putExtra("PARAM_TITLE", contentBaseModel.name)
                .putExtra("PARAM_DESC", contentBaseModel.description)
                .putExtra("PARAM_THUMBNAIL", contentBaseModel.thumbnailUrl)
                .putExtra("PARAM_WATERMARK_LOGO", contentBaseModel.watermarkUrl)
                .putExtra("PARAM_CONTENT_ID", contentBaseModel.id)
                .putExtra("PARAM_CONTENT_TYPE", contentBaseModel.type)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_IS_COUNT_RESTRICTED", isCountRestricted)
                .putExtra("PARAM_IS_DURATION_RESTRICTED", isDurationRestricted)
                .putExtra("PARAM_LAST_SEEK", contentBaseModel.lastSeek)
                .putExtra("PARAM_RESTRICT_DURATION", contentBaseModel.videoDurationAvailable)
                .putExtra("PARAM_SAMPLING_ENABLED", contentBaseModel.isSamplingEnabled == 1)
                .putExtra("PARAM_SAMPLING_DURATION", contentBaseModel.samplingDuration)
        if (!TextUtils.isEmpty(contentBaseModel.url)) {
            intent.putExtra("PARAM_URL", contentBaseModel.url)
        }
        startActivityForResult(intent, 71)
    }

    /**
     * Forwards the selection to courseSelectionListener when one is set.
     */
    override fun onCourseSelected(position: Int, courseList: CourseListModel.CourseList) {
        courseSelectionListener?.onCourseSelected(position, courseList)
    }

    override fun downloadContent(contentBaseModel: ContentBaseModel, isRemove: Boolean) {
        val app = activity?.application as ValmeraApplication
        val downloadConfig = app.buildDownloadConfig(true)
        val id = contentBaseModel.id
        // A removal only asks for confirmation; CancelDownloadListener carries the id, model and
        // config to act once the user confirms.
        if (isRemove) {
            val confirmDialog = ConfirmDialogFragment.newInstance("NO", "YES", "Are you sure you want to cancel this offline download ?", null)
            confirmDialog.setConfirmListener(CancelDownloadListener(confirmDialog, id, this@CourseOverviewFragment, isRemove, contentBaseModel, downloadConfig))
            confirmDialog.show(childFragmentManager, "DD")
        } else if (downloadManager != null && !downloadManager!!.isDownloaded(Uri.parse(contentBaseModel.url)) && presenter.getDownloadStatus(id.toString()) == -1) {
            // Not downloaded and not tracked yet: register it and start downloading
            presenter.markDownloading(id.toString())
            presenter.saveContent(contentBaseModel, courseId)
            downloadManager!!.startDownload(childFragmentManager, contentBaseModel.name, Uri.parse(contentBaseModel.url), ".m3u8", downloadConfig, false)
        } else if (downloadManager != null && downloadManager!!.isDownloaded(Uri.parse(contentBaseModel.url)) && presenter.getDownloadStatus(id.toString()) == -1) {
            // Already downloaded but not tracked: only store it as finished
            contentBaseModel.status = 3
            presenter.saveContent(contentBaseModel, courseId)
        } else if (downloadManager != null && !downloadManager!!.isDownloaded(Uri.parse(contentBaseModel.url)) && presenter.getDownloadStatus(id.toString()) == 3) {
            // Tracked as finished but the file is gone: download it again
            presenter.markDownloading(id.toString())
            presenter.saveContent(contentBaseModel, courseId)
            downloadManager!!.startDownload(childFragmentManager, contentBaseModel.name, Uri.parse(contentBaseModel.url), ".m3u8", downloadConfig, false)
        } else if (presenter.getDownloadStatus(id.toString()) == 0) {
            presenter.saveContent(contentBaseModel, courseId)
            downloadManager?.startDownload(childFragmentManager, contentBaseModel.name, Uri.parse(contentBaseModel.url), ".m3u8", downloadConfig, false)
        }
    }

    /**
     * Copies every session field the live screen needs into extras and starts it.
     */
    override fun startLiveSession(liveSession: LiveSession, isHost: Boolean) {
        val intent = Intent(requireContext(), GoLiveActivity::class.java)
        intent.putExtra("EXTRA_USER_ID", liveSession.uid)
        intent.putExtra("EXTRA_CHANNEL_NAME", liveSession.channelName)
        intent.putExtra("EXTRA_APP_ID", liveSession.appId)
        intent.putExtra("EXTRA_RTC_TOKEN", liveSession.agoraId)
        intent.putExtra("EXTRA_RTM_TOKEN", liveSession.chatId)
        intent.putExtra("EXTRA_TITLE", liveSession.title)
        intent.putExtra("EXTRA_NAME", liveSession.tutorName)
        intent.putExtra("EXTRA_DURATION", liveSession.expectedDuration)
        intent.putExtra("EXTRA_LIVE_SESSION_ID", liveSession.liveSessionId)
        intent.putExtra("EXTRA_ENTITY_TYPE", liveSession.entityType)
        intent.putExtra("EXTRA_ENTITY_ID", liveSession.entityId)
        intent.putExtra("EXTRA_CAMERA_PROFILE_MOBILE", liveSession.cameraProfileMobile)
        intent.putExtra("EXTRA_LOW_QUALITY", liveSession.lowQuality)
        intent.putExtra("EXTRA_ORIENTATION_MODE", liveSession.orientationMode)
        intent.putExtra("EXTRA_IS_LIVE_PRO", liveSession.showVideo)
        startActivity(intent)
    }

    /**
     * Stops the presenter's loading flag first; isCouponEnabled takes precedence over
     * isCouponInputEnabled, and with neither nothing is drawn. A first load fills the label, list
     * and price rows, while later pages only pass coupons to the list or sheet.
     */
    override fun onCouponsFetched(
        firstLoad: Boolean,
        courseCoupons: CourseCouponsModel?,
    ) {
        presenter.setLoading(false)
        courseCoupons?.also { couponsModel ->


            when {
                presenter.isCouponEnabled() -> {

                    if (firstLoad) {

                        // A label without text hides the assigned coupon row; otherwise image,
                        // code, action text and its color fill the row.
                        couponsModel.data?.label?.let { couponLabel ->
                            if (couponLabel.text == null) {
                                (findCachedViewById(R.id.llCouponAssigned) as RelativeLayout).visibility = View.GONE
                            } else {
                                ViewUtils.loadImage(
                                    findCachedViewById(R.id.ivCouponImage) as ImageView?,
                                    couponLabel.image,
                                    R.drawable.ic_promo_code_tag
                                )
                                (findCachedViewById(R.id.tvCouponCode) as TextView).text = couponLabel.text

                                (findCachedViewById(R.id.tvCouponAction) as TextView).text = couponLabel.linkText
                                ViewUtils.applyTextColor(
                                    findCachedViewById(R.id.tvCouponAction) as TextView?,
                                    couponLabel.linkTextColor, "#da4d26"
                                )
                            }
                        }

                        couponsModel.data?.couponsList?.let { couponsList ->
                            if (couponsList.size == 1) {
                                // A single coupon is only shown when it exists and an adapter can show it
                                if (couponsList[0].coupon != null && couponAdapter != null) {
                                    couponAdapter?.showCoupons(couponsList)
                                } else {
                                    (findCachedViewById(R.id.rv_coupon_display) as RecyclerView).visibility = View.GONE
                                }
                            } else {
                                couponAdapter?.showCoupons(couponsList)
                            }
                            // The first coupon's price rows are split: every row but the last goes
                            // to the price adapter, the last fills the payable views, so three
                            // rows give two list entries and one payable line.
                            couponsList.getOrNull(0)?.priceDetails?.let { priceDetails ->

                                (findCachedViewById(R.id.llStudentPriceDetails) as LinearLayout).visibility = View.VISIBLE
                                (findCachedViewById(R.id.llTutorPriceDetails) as LinearLayout).visibility = View.GONE

                                val list = ArrayList<CouponPriceDetail>()
                                for (
                                    i in 0 until priceDetails.size - 1
                                ) {
                                    list.add(priceDetails[i])
                                }

                                val priceDetail = priceDetails[(priceDetails.size - 1)]
                                (findCachedViewById(R.id.tvStudentAmountPayable) as TextView).text = priceDetail.label
                                (findCachedViewById(R.id.tvStudentAmountPayableAmount) as TextView).text =
                                    priceDetail.value

                                couponPriceAdapter?.setPriceDetails(list)
                            }

                        }
                    } else {
                        couponAdapter?.setCoupons(couponsModel.data?.couponsList)
                    }

                }

                presenter.isCouponInputEnabled() -> {

                    // On a first load the sheet's heading, code, action text and handlers are
                    // filled, with the cursor after the code; an initial code of "SAVE10" places
                    // it at index 6.
                    if (firstLoad) {
                        couponTextView?.text = couponsModel.data?.label?.text
                        couponCodeInput?.setText(couponsModel.data?.label?.code)
                        couponCodeInput?.setSelection(couponsModel.data?.label?.code?.length ?: 0)
                        couponActionView?.text = couponsModel.data?.label?.linkText
                        couponActionView?.let { textView ->
                            ViewUtils.applyTextColor(
                                textView,
                                couponsModel.data?.label?.linkTextColor, "#989898"
                            )
                            textView.setOnClickListener(
                                CouponLinkClickListener(
                                    textView,
                                    couponsModel,
                                    this,
                                    firstLoad
                                )
                            )

                            val code = couponsModel.data?.label?.code.toString()
                            couponActionView?.let {
                                couponCodeInput?.addTextChangedListener(
                                    CouponCodeTextWatcher(
                                        it,
                                        code,
                                        couponsModel,
                                        this, firstLoad
                                    )
                                )
                            }
                        }
                        // Sheet rows are filled on the first load and updated on later loads, only
                        // once setupBottomSheet has built the sheet.
                        if (studentCouponDialog != null) {
                            bottomSheetAdapter?.showDetails(couponsModel.data?.couponsList)
                        }

                    } else {
                        if (studentCouponDialog != null) {
                            bottomSheetAdapter?.updateDetails(couponsModel.data?.couponsList)
                        }
                    }
                }

            }

        }
    }

    /**
     * Shows the assigned coupon and stores its code and redeem id, applies link texts and colors
     * (APPLY by default), fills price rows from the first coupon, and passes the submit button's
     * value to the host as the course id (0 when missing).
     */
    override fun showCouponDetails(courseCoupons: CourseCouponsModel?) {
        courseCoupons?.data?.let { data ->

                val couponLabel = data.label

                if (couponLabel?.text == null) {
                    // No coupon assigned: hide the assigned coupon row
                    (findCachedViewById(R.id.llCouponAssigned) as RelativeLayout).visibility = View.GONE


                }


                if (couponLabel != null) {
                    couponCode = couponLabel.text
                    couponId = couponLabel.redeemId
                } else {
                    couponCode = null
                    couponId = null
                }
                (findCachedViewById(R.id.tvCouponCode) as TextView).text = couponLabel?.text

                val labelText = couponLabel?.linkText?: "APPLY"
                ViewUtils.applyTextColor(
                    findCachedViewById(R.id.tvCouponAction) as TextView?,
                    couponLabel?.linkTextColor, "#009AE0"
                )



                // Handle secondary text and hyperlink
                val secondaryText = couponLabel?.secondaryText
                // Secondary text and the another-coupon link both show only when the label has
                // secondary text; otherwise both hide.
                if (couponLabel != null && secondaryText != null) {
                    (findCachedViewById(R.id.tvCouponText) as TextView).visibility = View.VISIBLE
                    (findCachedViewById(R.id.tvAnotherCoupon) as TextView).visibility = View.VISIBLE
                    (findCachedViewById(R.id.tvCouponText) as TextView).text = secondaryText
                    ViewUtils.applyTextColor(
                        findCachedViewById(R.id.tvCouponText) as TextView?,
                        couponLabel.secondaryTextColor, "#009AE0"
                    )
                    (findCachedViewById(R.id.tvAnotherCoupon) as TextView).text = couponLabel.hyperLink
                    ViewUtils.applyTextColor(
                        findCachedViewById(R.id.tvAnotherCoupon) as TextView?,
                        couponLabel.hyperLinkColor, "#009AE0"
                    )

                } else {
                    (findCachedViewById(R.id.tvCouponText) as TextView).visibility = View.GONE
                    (findCachedViewById(R.id.tvAnotherCoupon) as TextView).visibility = View.GONE
                }

                // Set the action view text
                (findCachedViewById(R.id.tvCouponAction) as TextView).text = labelText

                val couponActionButton = findCachedViewById(R.id.btn_bottom) as Button
                couponActionButton.text = data.label?.submitButton?.text

                data.couponsList?.let { couponsList ->
                    // Get the first item from the coupons list or null if list is empty
                    val couponsModel = couponsList.getOrNull(0)

                    couponsModel?.priceDetails?.let { priceDetails ->

                        (findCachedViewById(R.id.llStudentPriceDetails) as LinearLayout).visibility = View.VISIBLE
                        (findCachedViewById(R.id.llTutorPriceDetails) as LinearLayout).visibility = View.GONE

                        val list = ArrayList<CouponPriceDetail>()

                        // Loop through the priceDetails and add them to the list
                        for (i in 0 until (priceDetails.size - 1)) {
                            list.add(priceDetails[i])
                        }

                        // Get the last item of priceDetails (the final price detail)
                        val priceDetail = priceDetails[priceDetails.size - 1]

                        // Set the last price detail values on the UI
                        (findCachedViewById(R.id.tvStudentAmountPayable) as TextView).text = priceDetail.label
                        (findCachedViewById(R.id.tvStudentAmountPayableAmount) as TextView).text = priceDetail.value

                        // Set the price details in the adapter
                        couponPriceAdapter?.setPriceDetails(list)
                    }
                }

                (findCachedViewById(R.id.tvCouponAction) as TextView).setOnClickListener(
                    CouponActionClickListener(
                        labelText,
                        couponLabel,
                        this
                    )
                )

                // Handle button action
                val submitButton = data.label?.submitButton
                submitButton?.let { button ->
                    listener!!.onCourseIdChanged(button.value ?: 0L)
                    (findCachedViewById(R.id.btn_bottom) as Button).text = button.text

                }

            // Both values present gives status 1; otherwise status 0 and both reset to empty
            // strings, which onCouponFetched later sends to applyCoupon. The id and status then go
            // to the host.
            if (couponId != null && couponCode != null) {
                couponStatus = 1
            } else {
                couponStatus = 0
                couponId = ""
                couponCode = ""
            }
            listener!!.showMessage(couponId)
            listener!!.onErrorShown(couponStatus, couponCode)


        }

    }

    /**
     * Splits the given coupon's price rows the same way: all but the last go to the adapter, the
     * last fills the payable label and amount.
     */
    override fun showPriceBreakdown(couponsModel: CouponsModel) {
        val list = ArrayList<CouponPriceDetail>()
        couponsModel.priceDetails?.let { priceDetails ->

            // Loop through the priceDetails and add them to the list
            for (i in 0 until (priceDetails.size - 1)) {
                list.add(priceDetails[i])
            }

            // Get the last item of priceDetails (the final price detail)
            val priceDetail = priceDetails[priceDetails.size - 1]

            // Set the last price detail values on the UI
            (findCachedViewById(R.id.tvStudentAmountPayable) as TextView).text = priceDetail.label
            (findCachedViewById(R.id.tvStudentAmountPayableAmount) as TextView).text = priceDetail.value

            // Set the price details in the adapter
            couponPriceAdapter?.setPriceDetails(list)
        }

    }


    /**
     * The name is added only when non-null; callers pass name.toString(), so a missing name
     * arrives as the text "null" and is sent.
     */
    fun logEvent(eventName: String, courseId: Int, courseName: String?) {
        val params: HashMap<String, Any> = HashMap()
        params["courseId"] = courseId
        courseName?.let {
            params["courseName"] = it
        }
        uxCamSingleton.trackEvent(eventName, params)
    }

    // Looks a view up in the fragment's view once and caches it by id
    fun findCachedViewById(viewId: Int): View? {
        if (cache == null) {
            cache = HashMap()
        }
        var view = cache!![viewId]
        if (view == null) {
            // Returns null without caching when no view exists; an id missing from the layout
            // stores null, so each later call searches again.
            val root = getView() ?: return null
            view = root.findViewById(viewId)
            cache!![viewId] = view
        }
        return view
    }

    /**
     * Empties the view cache so the next lookup searches the current layout.
     */
    fun clearFindViewByIdCache() {
        cache?.clear()
    }

    override fun onContentBound(contentBaseModel: ContentBaseModel) {
        // a row shows the content's download status as the presenter keeps it
        contentBaseModel.status = presenter.getDownloadStatus(contentBaseModel.id.toString())
    }

    /**
     * The cache is cleared after the superclass destroys the view, so a recreated layout never
     * returns views from the destroyed one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }

    /**
     * Builds the fragment with the course id stored under PARAM_COURSE_ID, and the live flag under
     * PARAM_IS_LIVE, in its arguments.
     */
    companion object Factory {
        const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        const val PARAM_IS_LIVE = "PARAM_IS_LIVE"

        fun newInstance(id: Int, isLive: Boolean): CourseOverviewFragment {
            val args = Bundle().apply {
                putInt(PARAM_COURSE_ID, id)
                putBoolean(PARAM_IS_LIVE, isLive)
            }

            return CourseOverviewFragment().apply {
                arguments = args
            }
        }
    }
}
