package app.course.overview

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.course.coupons.CouponAdapter
import app.data.analytics.UxCamHelper
import app.utils.ViewUtils
import app.viewmodel.base.BaseFragment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.lynde.lfrnc.R
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CouponView, CouponAdapter.CouponViewContract,
    CouponsListAdapterContract.CouponsListListener, PriceDetailsContract.PriceDetailsListener {
    private var listener: CourseOverviewListener? = null
    private var couponCode: String? = null
    private var couponId: String? = null
    /**
     * Set to 1 when a coupon with both an id and a code is assigned, and to 0 otherwise.
     */
    private var couponStatus: Int = 0
    /**
     * Views are cached by resource id. The map is created on first lookup and emptied in
     * onDestroyView.
     */
    private var cache: HashMap<Int, View>? = null
    
    @Inject
    lateinit var presenter: MvpPresenter<CouponView>
    
    @Inject
    lateinit var uxCamSingleton: UxCamHelper
    
    private var couponDialog: i.k.a.g.r.a? = null
    
    // Adapter for bottom sheet coupons list
    private var bottomSheetAdapter: PriceDetailsContract? = null

    private var couponTextView: TextView? = null
    private var couponCodeInput: EditText? = null
    private var titleView: TextView? = null

    private var couponPriceAdapter: PriceBreakDownAdapter? = null
    private var couponAdapter: CouponsListAdapterContract? = null

    private var selectedState: GetOverviewModel.States? = null
    private var isFirstLoad: Boolean = true


    interface CourseOverviewListener {
        fun hideCouponLoader()

        fun showMessage(message: String?)

        fun hideLoader()

        fun hideCouponsList()
        fun onBackPressed()

        fun clearCouponInput()
        fun onOverviewLoaded(metadata: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)
        fun onCouponsClicked()
        fun onErrorShown(couponStatus: Int, couponCode: String?)
        fun onCourseIdChanged(courseId: Long)
        fun onChatClicked()
        fun onLoadingChanged(isLoading: Boolean)
        fun hideKeyboard()

        fun onClose()
        fun getCourseId(): Long
        fun onCodeEntered(couponCode: String?)


    }


    override fun onCouponsFetched(
        firstLoad: Boolean,
        coursesList: CourseCouponsModel?,
    ) {
        // Loading is cleared before the null check, so even a null response stops the loader.
        presenter.setLoading(false)
        coursesList?.let { couponsModel ->


            when {
                // Only one branch runs. The coupon-list mode wins when both checks are true, and
                // the input mode is used only when the list mode is off.
                presenter.isCouponEnabled() -> {

                    // The first load fills the label, the coupon list and the price rows. Later
                    // loads only replace the coupons in the adapter.
                    if (firstLoad) {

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
                            couponsList[0].priceDetails?.let { priceDetails ->

                                (findCachedViewById(R.id.llStudentPriceDetails) as LinearLayout).visibility = View.VISIBLE
                                (findCachedViewById(R.id.llTutorPriceDetails) as LinearLayout).visibility = View.GONE

                                val list = ArrayList<CouponPriceDetail>()
                                // The range stops one short of the end so that the final entry,
                                // the amount payable, stays out of the breakdown list.
                                for (
                                    i in 0 until priceDetails.size - 1
                                ) {
                                    list.add(priceDetails[i])
                                }

                                // priceDetails must hold at least one entry: the last one is the
                                // amount payable and all entries before it form the breakdown.
                                // With three entries, the first two go to the adapter and the
                                // third fills the payable row.
                                val priceDetail = priceDetails[(priceDetails.size - 1)]
                                (findCachedViewById(R.id.tvStudentAmountPayable) as TextView).text = priceDetail.label
                                (findCachedViewById(R.id.tvStudentAmountPayableAmount) as TextView).text =
                                    priceDetail.value

                                couponPriceAdapter?.setPriceDetails(list)
                            }

                        }
                    } else {
                        // Later loads keep the label and price rows from the first load and
                        // refresh only the coupon list.
                        couponAdapter?.setCoupons(couponsModel.data?.couponsList)
                    }

                }

                presenter.isCouponInputEnabled() -> {

                    // Prefilling the code, the link and the watchers happens only on the first
                    // load. Later loads refresh just the open bottom sheet.
                    if (firstLoad) {
                        couponTextView?.text = couponsModel.data?.label?.text
                        couponCodeInput?.setText(couponsModel.data?.label?.code)
                        // This puts the cursor after the prefilled code. It uses 0 when the label
                        // has no code.
                        couponCodeInput?.setSelection(couponsModel.data?.label?.code?.length ?: 0)
                        titleView?.text = couponsModel.data?.label?.linkText
                        titleView?.let { textView ->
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
                            titleView?.let {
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
                        // The bottom sheet adapter is only fed while the coupon dialog exists.
                        // Without a dialog, the list is not shown there.
                        if (couponDialog != null) {
                            bottomSheetAdapter?.showDetails(couponsModel.data?.couponsList)
                        }

                    } else {
                        if (couponDialog != null) {
                            bottomSheetAdapter?.updateDetails(couponsModel.data?.couponsList)
                        }
                    }
                }

            }

        }
    }

    override fun showCouponDetails(coursesList: CourseCouponsModel?) {
        coursesList?.data?.let { data ->

                val couponLabel = data.label

                // A missing label also counts as no assigned coupon and hides the row.
                if (couponLabel?.text == null) {
                    // No coupon assigned: hide the assigned coupon row
                    (findCachedViewById(R.id.llCouponAssigned) as RelativeLayout).visibility = View.GONE


                }


                // Both fields are rewritten on every call so that a coupon from an earlier
                // response does not remain once the label is gone.
                if (couponLabel != null) {
                    couponCode = couponLabel.text
                    couponId = couponLabel.redeemId
                } else {
                    couponCode = null
                    couponId = null
                }
                (findCachedViewById(R.id.tvCouponCode) as TextView).text = couponLabel?.text

                // Without link text, the action defaults to "APPLY". The same text is passed to
                // the click listener, so the label and the action stay in step.
                val labelText = couponLabel?.linkText?: "APPLY"
                ViewUtils.applyTextColor(
                    findCachedViewById(R.id.tvCouponAction) as TextView?,
                    couponLabel?.linkTextColor, "#009AE0"
                )



                // Handle secondary text and hyperlink
                val secondaryText = couponLabel?.secondaryText
                // The secondary line and the hyperlink are shown or hidden together, and they only
                // appear when the label carries secondary text.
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
                // A submit button with no value reports course id 0. The bottom button then takes
                // the submit button's text.
                submitButton?.let { button ->
                    listener!!.onCourseIdChanged(button.value ?: 0L)
                    (findCachedViewById(R.id.btn_bottom) as Button).text = button.text

                }

            // couponStatus is 1 only when both the redeem id and the code are present. Otherwise
            // both are reset to empty strings, so the listener calls below never receive null for
            // them.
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

    override fun showPriceBreakdown(couponsModel: CouponsModel) {
        val list = ArrayList<CouponPriceDetail>()
        // No price details means the breakdown and the payable row keep their previous content.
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


    fun logEvent(eventName: String, courseId: Int, courseName: String?) {
        val params: HashMap<String, Any> = HashMap()
        params["courseId"] = courseId
        // courseName is left out of the event parameters when it is null, rather than being sent
        // as a null value.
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
        // A lookup that finds nothing stores null, so the next call for that id searches the view
        // tree again instead of reusing a miss.
        var view = cache!![viewId]
        if (view == null) {
            // Before the view exists, or after it is destroyed, there is nothing to search. Null
            // is returned without touching the cache.
            val root = getView() ?: return null
            view = root.findViewById(viewId)
            cache!![viewId] = view
        }
        return view
    }

    fun clearFindViewByIdCache() {
        cache?.clear()
    }

    companion object Factory {
        fun newInstance(courseId: Int, startChat: Boolean): CourseOverviewFragment {
            val args = Bundle()
            // The course id is stored under "PARAM_COURSE_ID" in the fragment arguments, so it
            // survives the fragment being recreated.
            args.putInt("PARAM_COURSE_ID", courseId)
            val fragment = CourseOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun onContentBound(contentBaseModel: ContentBaseModel) {}

    override fun onDestroyView() {
        super.onDestroyView()
        // The cache holds views from the hierarchy that was just destroyed. It must be emptied so
        // that a recreated view is not served stale views.
        clearFindViewByIdCache()
    }

}
