package app.course.overview

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsHelper
import app.analytics.ux.UxCamHelper
import app.util.AppUtils
import app.util.HelpVideoNavigator
import app.util.ShareLogger
import app.util.event.RefreshEvent
import app.util.video.VideoType
import app.viewmodel.base.BaseFragment
import app.viewmodel.base.DeeplinkType
import app.videostore.download.DownloadManager
import app.videostore.home.course.coupons.CouponAdapter
import app.course.overview.coupon.AvailableCouponsAdapter
import app.course.overview.coupon.CouponItem
import app.course.overview.coupon.ResellerCouponItem
import app.course.overview.coupon.ResellerCouponsAdapter
import app.ViewIds
import butterknife.ButterKnife
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseFooterModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.lynde.lfrnc.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CouponView, CouponAdapter.CouponViewContract, CouponsListAdapterContract.CouponsListListener, PriceDetailsContract.PriceDetailsListener {

    var listener: CourseOverviewListener? = null

    @Inject
    lateinit var presenter: CouponPresenter<CouponView>

    @Inject
    lateinit var analyticsHelper: UxCamHelper

    var couponDialog: BottomSheetDialog? = null

    var couponCodeInput: EditText? = null


    var titleView: TextView? = null
    var couponPriceAdapter: PriceBreakdownAdapter? = null
    var bottomSheet2: BottomSheetDialog? = null
    var bottomSheetView: View? = null
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    var selectedState: GetOverviewModel.States? = null

    /**
     * Holds -1 until setUp reads it from the arguments.
     */
    var courseId: Int = -1

    var appComponent: DownloadManager? = null

    var isLive = false

    var courseLink: String? = null
    var disposables: CompositeDisposable? = null

    var isFirstLoad = true


    interface CourseOverviewListener {
        fun onOverviewLoaded(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel?)
        fun onErrorShown(code: Int, message: String)
        fun onCourseIdChanged(courseId: Long)
        fun onChatClicked()
        fun onCodeEntered(id: String)
        fun onLoadingChanged(isLoading: Boolean)
        val courseId: Long
        fun showMessage(message: String)
        fun onCouponsClicked()
        fun hideLoader()
        fun hideCouponLoader()
        fun onOverviewLoaded()
        fun hideKeyboard()
        fun onClose()
        fun clearCouponInput()
        fun hideCouponsList()

    }

    companion object {
        fun newInstance(courseId: Int, isLive: Boolean): CourseOverviewFragment {
            val bundle = Bundle()
            bundle.putInt("PARAM_COURSE_ID", courseId)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    fun showCouponSheet() {
        couponDialog = BottomSheetDialog(context!!)
        val view = layoutInflater.inflate(R.layout.coupon_bottom_overview, null)
        couponDialog?.setContentView(view)
        val rvContacts = view.findViewById<RecyclerView>(R.id.recycler_availableCoupons)

        rvContacts?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val items = ArrayList<CouponItem>()
        items.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE"))
        items.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE"))
        items.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE"))
        items.add(CouponItem("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE"))
        val adapter = AvailableCouponsAdapter(items)
        rvContacts?.adapter = adapter
        val btnAdd = view.findViewById<Button>(R.id.button)
        btnAdd.setOnClickListener {
            overviewDialog?.dismiss()
        }

    }

    private val socketErrorConsumer = Consumer<Throwable> {
        it.printStackTrace()
    }

    private val eventErrorConsumer = Consumer<Throwable> {
        it.printStackTrace()
    }

    var footerAdapter: CourseSelectionListener? = null

    /**
     * The footer starts with an empty list. view!! requires the fragment's view to exist already.
     */
    fun setupFooter() {
        val llManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val items = ArrayList<CourseFooterModel>()

        footerAdapter = CourseSelectionListener(items, object : CourseSelectionListener.Listener {
            override fun onCodeSelected(index: Int, code: String?) {
                // Selections with a null code are dropped before reaching the presenter.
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

        val rvFooter = view!!.findViewById<RecyclerView>(ViewIds.rv_footer)
        rvFooter.layoutManager = llManager

        rvFooter.adapter = footerAdapter
        // With nested scrolling off, the footer list scrolls together with its parent rather than
        // on its own.
        rvFooter.isNestedScrollingEnabled = false
    }

    fun showResellerSheet() {
        bottomSheet2 = BottomSheetDialog(context!!)
        bottomSheetView = layoutInflater.inflate(R.layout.reseller_coupons, null)
        bottomSheet2?.setContentView(bottomSheetView!!)
        // The parent is the sheet's container, not the inflated layout. Making it transparent
        // leaves only the layout's own background visible.
        val vParent = bottomSheetView?.parent as View
        vParent.setBackgroundColor(Color.TRANSPARENT)
        val rvContacts = vParent.findViewById<RecyclerView>(R.id.recycler_reseller_availableCoupons)

        rvContacts?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val items = ArrayList<ResellerCouponItem>()
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        items.add(ResellerCouponItem("30% off upto  ₹ 1,000", "PHY30"))
        items.add(ResellerCouponItem("Flat  ₹ 200 off", "GRAB200"))
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        items.add(ResellerCouponItem("20% off upto  ₹ 2,000", "NEW20"))
        val adapter = ResellerCouponsAdapter(items)
        rvContacts?.adapter = adapter
        bottomSheetBehavior = BottomSheetBehavior.b(vParent)
        bottomSheetBehavior?.e(BottomSheetBehavior.STATE_HIDDEN)
        val btnAdd = vParent.findViewById<ImageView>(R.id.button)
        btnAdd.setOnClickListener {
            promoDialog?.dismiss()
        }

    }

    fun showLiveCardSheet(liveCard: BatchDetailsModel.LiveCard) {
        val bottomShetDialog = BottomSheetDialog(context!!)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_video_course_buy, null)
        val btnPurchase = view.findViewById<Button>(R.id.btn_purchase)
        val tvGoBack = view.findViewById<TextView>(R.id.btn_go_back)
        val tvTitle = view.findViewById<TextView>(R.id.title_tv)
        val tvDesc = view.findViewById<TextView>(R.id.description_tv)

        tvTitle.text = "Live Classes"
        tvDesc.text = liveCard.eligibilityText

        // A value of 1 shows recharge mode with two buttons. Any other value shows a single OK
        // that only dismisses.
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

        tvGoBack.setOnClickListener { bottomShetDialog.dismiss() }

        btnPurchase.setOnClickListener {
            // The same check is repeated so that OK closes the sheet without opening
            // SmsRechargeActivity.
            if (liveCard.showRechargeButton == 1) {
                startActivity(Intent(requireContext(), SmsRechargeActivity::class.java)
                        .putExtra("live", true))
            }

            bottomShetDialog.dismiss()
        }

        bottomShetDialog.setContentView(view)
        bottomShetDialog.show()
    }

    /**
     * A null or empty URL only shows a message. A granted permission starts the service, with the
     * URL nested in a bundle under "param_bundle". Otherwise permission is requested with code 69,
     * which comes back with the result.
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

    fun shareCourse(courseNmae: String?) {
        val hashMap = HashMap<String, Any>()
        hashMap["courseId"] = courseId
        hashMap["courseName"] = courseNmae.toString()
        // If both checks hold, the student branch wins. If neither holds, the event is sent
        // without ACTION.
        when {
            presenter.isStudent() -> {
                hashMap["ACTION"] = "Send Whatsapp Student"
                ShareLogger.logStudentShare(requireContext(), "Share course click student")
            }
            presenter.isTutor() -> {
                hashMap["ACTION"] = "Send Whatsapp Tutor"
                ShareLogger.logTutorShare(requireContext(), "Share course click tutor")
            }
        }
        val status = computeCourseStatus()
        // courseStatus is added only when one was computed.
        if (status != null) {
            hashMap.put("courseStatus", status)

        }

        AnalyticsHelper.instance.trackEvent(requireContext(), hashMap)

        // TextUtils.isEmpty treats null as empty, so nothing is shared without a link. The
        // analytics event above is still tracked either way.
        if (!TextUtils.isEmpty(courseLink))
            VideoType.getInstance().shareCourseVia(isLive, courseNmae, courseLink, requireContext())
    }

    fun openDeeplink(action: String?) {
        val deeplinkModel = DeeplinkModel()
        deeplinkModel.screen = "UTIL_BOTTOMSHEET"
        deeplinkModel.setParamOne(DeeplinkType.SIGNUP.alias)

        // Only an exact "Buy Course" selects the buy text. Any other action, including null, gets
        // the know-more text.
        val paramTwo = when (action) {
            "Buy Course" -> getString(R.string.buy_now_guest)
            else -> getString(R.string.know_more_guest)
        }

        deeplinkModel.let {
            it.paramTwo = paramTwo
            // The raw action is kept as the source, even when it is null.
            it.paramSource = action
        }

        HelpVideoNavigator.navigate(requireContext(), deeplinkModel, null)
    }

    override fun refresh() {
        // the presenter may not have been injected yet
        if (::presenter.isInitialized) {
            // isFirstLoad is true only for the first fetch after injection. Calls made before the
            // presenter exists do not clear it.
            presenter.fetchOverview(courseId, isFirstLoad)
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
        unbinder = ButterKnife.a(this, view)
        component.inject(this)
        presenter.attachView(this)
        setupLayout(view as ViewGroup)
        val application = activity?.application as ValmeraApplication
        appComponent = application.downloadManager()
    }

    override fun setUp(view: View) {
        // Reads the id that newInstance stored. This throws if the fragment was built without
        // arguments, and yields 0 if the key is absent.
        courseId = arguments!!.getInt("PARAM_COURSE_ID")
        showResellerSheet()
        m.b.i0.a.b()

        // A new container holds both bus subscriptions from this setUp call.
        disposables = CompositeDisposable()
        // Events are received on io but handled on the main thread, because both branches touch
        // views or the adapter.
        disposables?.add(
                (requireApplication() as ValmeraApplication).socketEventBus()
                        .toObservable()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ event ->
                            if (event is DownloadSocketEvent) {
                                // Download events without an id are ignored.
                                if (event.id != null) {
                                    viewPresenter?.notifyDataSetChanged()
                                }
                            } else if (event is DownloadUpdateSocketEvent) {
                                // A deletion changes which items exist, so the overview is fetched
                                // again; other updates only redraw the existing rows.
                                if (event.isDeleted) {
                                    // An exception thrown inside onNext would end this RxJava
                                    // subscription and route to socketErrorConsumer, so it is
                                    // caught here to keep later socket events flowing.
                                    try {
                                        refresh()
                                    } catch (e: Exception) {
                                        AppUtils.logError(e)
                                    }
                                } else {
                                    viewPresenter?.notifyDataSetChanged()
                                }
                            }
                        }, socketErrorConsumer)
        )


        // Only RefreshEvent is acted on; every other event type on this bus passes through without
        // effect.
        disposables?.add(
                (requireApplication() as ValmeraApplication).rxEventBus()
                        .events()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ rxEvent->when(rxEvent){
                                    is RefreshEvent -> refresh()
                                    }
                        }, eventErrorConsumer)
        )
        // listener must be assigned before setUp runs, or this throws.
        listener!!.onCouponsClicked()
        setupFooter()
    }

}
