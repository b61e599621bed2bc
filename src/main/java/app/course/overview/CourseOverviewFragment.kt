package app.course.overview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.lynde.lfrnc.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.course.coupons.CouponAdapter
import app.data.analytics.AnalyticsHelper
import app.data.analytics.uxcam.UxCamHelper
import app.ui.decoration.SpaceItemDecoration
import app.ui.helper.OverviewHelper
import app.utils.AppUtils
import app.utils.CommonUtils
import app.viewmodel.base.BaseFragment
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_online_overview.*
import java.util.ArrayList
import java.util.HashMap
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CouponView, CouponAdapter.CouponViewContract,
    CouponsListAdapterContract.CouponsListListener, PriceDetailsContract.PriceDetailsListener {

    interface CourseOverviewListener {
        fun hideKeyboard()
        fun onErrorShown(amount: Int, inputCouponCode: String?)
        fun onLoadingChanged(show: Boolean)
        fun onCloseCourse()
        fun onCourseIdChanged(courseId: Long)
        fun getCourseId(): Long
        fun onCouponApplied(code: String)
        fun onCouponRemoved()
        fun onLoaderHidden()
        fun onCouponsListHidden()
        fun onOverviewLoaded(
            metaData: GetOverviewModel.MetaData?,
            overViewModel: GetOverviewModel.OverViewModel?
        )
        fun onShareClicked()
        fun onBuyClicked()
        fun onRetryClicked()
        fun onRefreshRequested()
        fun showError(message: String?)
    }

    private var listener: CourseOverviewListener? = null
    private var disposables: CompositeDisposable? = null

    private var courseId: Int = -1
    private var isLive: Boolean = false
    private var couponId: String? = null
    private var couponCode: String? = null

    private var couponAdapter: CouponsListAdapterContract? = null
    private var freeContentAdapter: CouponAdapter? = null

    private var couponDialog: BottomSheetDialog? = null
    private var footerAdapter: CoursePreviewFooterListAdapter? = null
    private var couponDialog2: BottomSheetDialog? = null
    private var selectedState: GetOverviewModel.States? = null
    private var couponTextView: TextView? = null
    private var couponCodeInput: EditText? = null
    private var titleView: TextView? = null
    private var couponPriceAdapter: PriceBreakdownAdapter? = null
    private var bottomSheetAdapter: PriceDetailsContract? = null
    @Inject
    lateinit var presenter: CouponPresenterContract<CouponView>

    private var overViewModel: GetOverviewModel.OverViewModel? = null
    private var isFirstLoad = true
    private var courseLink: String? = null

    private var couponStatus = 0
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var bottomSheetView: View? = null
    @Inject
    lateinit var analyticsHelper: UxCamHelper
    private var detailsDialog: BottomSheetDialog? = null
    private var optionsDialog: BottomSheetDialog? = null
    private var overviewHelper: OverviewHelper? = null

    override fun hideLoader() {
        listener?.onLoaderHidden()
    }

    override fun hideCouponsList() {
        listener?.onCouponsListHidden()
    }

    override fun hideCouponLoader() {
        if (presenter.isFreeCourse()) {
            AppUtils.logEvent(requireContext(), "Add to my course")
        }
        listener?.onCloseCourse()
    }

    fun resetCouponSheet() {
        // The loading indicator is cleared before refreshing, so the refresh starts from a
        // non-loading state.
        showLoading(false)
        refresh()
    }

    override fun onLikeUpdated(liked: Int) {
        // The sheet is reset and refreshed before the like state is written into the cached
        // metadata, which drives the label below.
        resetCouponSheet()
        overViewModel?.overViewCourseModel?.metadata?.setLiked(liked)
        overViewModel?.overViewCourseModel?.metadata?.let {
            // A value of 1 means already liked, so the button offers to unlike it in muted
            // colours.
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

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement CourseOverviewListener. Any other host makes attaching throw, so
        // later listener calls only skip while listener is still null before attach.
        if (context is CourseOverviewListener)
            listener = context
        else
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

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

    override fun onDestroy() {
        // The presenter is detached before subscriptions are disposed, so no callback reaches this
        // fragment once it is destroyed.
        presenter.detach()
        disposables?.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        shimmer_view_container.c()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        shimmer_view_container.b()
    }


    fun copyLinkToClipboard() {
        // A null or empty link does nothing and shows no message.
        courseLink.takeIf { !TextUtils.isEmpty(it) }?.let {
            CommonUtils.copyToClipboard(requireContext(), it)
            showMessage("Copied to clipboard")
        }
    }

    // Status label derived from the course's ownership, reselling and purchase flags
    fun computeCourseStatus(): String? {
        // Free course: the result is null when metadata is missing or isOwn is not 0. Otherwise it
        // is IMPORTED or NON-IMPORTED, depending on isReselling. Paid course: the result is always
        // PURCHASED or NEW.
        var status: String? = null
        val overviewRes = overViewModel
        val metaData =
            if (overviewRes == null || overviewRes.overViewCourseModel == null) null else overviewRes.overViewCourseModel!!.metadata
        if (presenter.isFreeCourse()) {
            if (metaData != null) {
                if (metaData.isOwn() == 0) {
                    status =
                        if (metaData.isReselling() == AppUtils.YesNo.YES.value) "IMPORTED" else "NON-IMPORTED"
                }
            }
        } else {
            // Missing metadata or a null isPurchased counts as 0, so the course reads as NEW.
            status = if ((metaData?.isPurchased() ?: 0) == AppUtils.YesNo.YES.value
            ) "PURCHASED" else "NEW"
        }
        return status
    }

    val overviewDialog: BottomSheetDialog?
        get() = couponDialog


    override fun openContent() {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("PARAM_COURSE_NAME", tv_course_name.text)
        intent.putExtra("PARAM_COURSE_ID", courseId)
        intent.putExtra("PARAM_FOLDER_ID", -1)
        intent.putExtra("PARAM_IS_FREE_CONTENT", 1)
        intent.putExtra("PARAM_AMOUNT", listener?.getCourseId())
        startActivity(intent)
    }

    fun showPriceDetails() {

        // Nothing is shown unless the first coupon has at least one price row.
        overViewModel?.overViewCourseModel?.priceDetailsForGuest?.couponsList?.getOrNull(0)
            ?.priceDetails?.takeIf { it.isNotEmpty() }?.let {
                llStudentPriceDetails.visibility = View.VISIBLE
                // The last price row is shown separately as the amount payable. removeAt works on
                // the list held by overViewModel, so the removal stays in the model and each
                // further call takes the next last row. For example, rows [MRP, Discount, Payable]
                // show Payable on its own and leave [MRP, Discount] for the adapter.
                val data = it[it.size - 1]
                tvStudentAmountPayable.text = data.label
                tvStudentAmountPayableAmount.text = data.value
                it.removeAt(it.size - 1)
                couponPriceAdapter?.setData(it)
            }


        overViewModel?.overViewCourseModel?.priceDetailsForGuest?.label?.let {
            // The promo code row is swapped for price details only when the guest label carries a
            // submit button. Its text replaces the bottom button's text.
            it.submitButton?.let { // Update apply text
                btn_bottom.text = it.text
                ll_price_details.visibility = View.VISIBLE
                ll_promo_code.visibility = View.GONE
            }
        }
    }

    fun setupCouponSection() {
        llCouponAssigned.visibility = View.VISIBLE

        // Free courses get the paginated horizontal coupon list. Paid courses get coupon handling
        // only once purchased, and otherwise this section shows without coupons.
        if (presenter.isFreeCourse()) {
            showCouponSheet()
            presenter.fetchCoupons(true, courseId)
            rv_coupon_display.layoutManager =
                LinearLayoutManager(context, OrientationHelper.HORIZONTAL, false)
            var dividerItemDecoration: SpaceItemDecoration? = null
            // The spacing decoration is added only while a context is available. The dimension is
            // truncated to whole pixels.
            context?.resources?.getDimension(R.dimen.ayp_8dp)?.toInt()
                ?.let { dividerItemDecoration = SpaceItemDecoration(it, 0) }
            dividerItemDecoration?.let { rv_coupon_display?.addItemDecoration(it) }
            couponAdapter = CouponsListAdapterContract(
                requireContext(),
                ArrayList<CouponsModel>(),
                this
            )

            rv_coupon_display?.adapter = couponAdapter
            rv_coupon_display?.addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // A position is zero-based, so adding 1 gives a count. With 10 items and
                    // position 9 last visible, 10 equals itemCount and the end of the list has
                    // been reached.
                    val visibleItemCount = layoutManager.findLastVisibleItemPosition() + 1
                    // onScrolled fires many times per gesture. The isLoading and hasMore checks
                    // stop repeated or pointless next-page requests.
                    if (visibleItemCount == recyclerView.adapter?.itemCount
                        && !presenter.isLoading() && presenter.hasMore()
                    ) {
                        presenter.fetchCoupons(false, courseId)
                    }
                }
            })

        } else {
            // The inline coupon lists are hidden here. Coupons are picked from the bottom sheet
            // that setupBottomSheet builds instead.
            if (presenter.isPurchased()) {
                presenter.fetchCourseCoupons(courseId)
                couponRecyclerView.visibility = View.GONE
                rv_coupon_display.visibility = View.GONE
                setupBottomSheet()
                tvAnotherCoupon.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Analytics failures are swallowed so the coupon sheet still opens and
                        // coupons are still fetched.
                        try {
                            val cache = HashMap<String, Any>()
                            cache["ACTION"] = "Coupon code another click"
                            cache["couponCode"] = couponCode.toString()
                            AnalyticsHelper.trackEvent(requireContext(), cache)
                            context?.let {
                                AnalyticsHelper.trackEvent(it, cache)
                            }
                        } catch (e: Exception) {

                        }
                        presenter.fetchCoupons(true, courseId)
                        (couponDialog2)?.show()
                    }
                })
            }
        }

    }

    fun setupBottomSheet() {
        // Each call builds a new dialog and replaces the cached heading, input and action views
        // with the new sheet's views.
        couponDialog2 = BottomSheetDialog(requireContext())
        val view: View = layoutInflater.inflate(R.layout.coupon_bottom_overview_student, null)
        couponDialog2?.setContentView(view)
        couponTextView = view.findViewById(R.id.tvStudentBSHeading)
        couponCodeInput = view.findViewById(R.id.couponCodeStudent)
        titleView = view.findViewById(R.id.couponActionStudent)

        val closeSheet: ImageView = view.findViewById(R.id.ivBottomSheetClose)
        closeSheet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                couponDialog2?.dismiss()
            }
        })
        val recyclerView: RecyclerView? =
            view.findViewById(R.id.recyclerStudentBottomSheet)
        recyclerView?.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        bottomSheetAdapter = PriceDetailsContract(ArrayList(), this)
        recyclerView?.adapter = bottomSheetAdapter
    }

    companion object {
        fun newInstance(courseId: Int, isLive: Boolean): CourseOverviewFragment {
            val args = Bundle().apply {
                putInt("PARAM_COURSE_ID", courseId)
            }
            return CourseOverviewFragment().apply { arguments = args }
        }
    }

}
