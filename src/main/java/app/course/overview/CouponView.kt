/*
 * Declares the callbacks through which the course screen's presenter reports its results: the
 * loaded overview, connection and error messages, loading flags, likes, the coupon flows (listing,
 * details, applying, redeeming, removal), live sessions and course selection.
 */
package app.course.overview

import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel

/** What the course screen's presenter answers to. */
interface CouponView {
    /**
     * savedSelectedState is never null. The presenter passes the user's pick, else the course's
     * first state, else a state with an empty name.
     */
    fun showOverview(overViewModel: GetOverviewModel.OverViewModel?, savedSelectedState: GetOverviewModel.States)
    fun showNoConnection(msg: String?)
    fun showMessage(message: String?)
    fun setLoading(loading: Boolean)
    fun refresh()
    fun onLikeUpdated(liked: Int)
    fun hideLoader()
    fun hideCouponsList()
    fun hideCouponLoader()
    fun onCouponResult(appliedCouponCode: String, couponType: String?)
    /**
     * code is the one the user removed; couponApplied is the code the server returns and may be
     * null.
     */
    fun onCouponRemoved(code: String, couponApplied: String?)
    fun onCouponsFetched(firstLoad: Boolean, courseCoupons: CourseCouponsModel?)
    fun showCouponDetails(courseCoupons: CourseCouponsModel?)
    /**
     * isHost is true when the signed-in user is a tutor.
     */
    fun startLiveSession(liveSession: LiveSession, isHost: Boolean)
    fun onCourseSelected(position: Int, courseList: CourseListModel.CourseList)
    // a redeemed coupon, to apply
    fun onCouponFetched(couponsModel: CouponsModel)
}
