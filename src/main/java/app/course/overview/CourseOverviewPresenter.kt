package app.course.overview

import android.content.Context
import app.data.DataManager
import app.utils.AppUtils
import app.utils.CommonUtils
import app.utils.enums.UserType
import app.utils.rx.SchedulerProvider
import co.lynde.lfrnc.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** The course screen's presenter: the server calls of the overview and its actions, answered to the view. */
class CourseOverviewPresenter<V : CouponView> @Inject constructor(
    private val context: Context,
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider
) {
    /**
     * Set to null on detach; answers that arrive later reach no view.
     */
    private var view: V? = null
    private val disposables = CompositeDisposable()
    private var overview: GetOverviewModel.OverViewModel? = null
    /** The state the user buys in; the first state of the course until the user picks one. */
    var selectedState: GetOverviewModel.States? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detach() {
        // clear, not dispose: the same presenter can be attached again and still add calls.
        disposables.clear()
        view = null
    }

    fun isStudent() = dataManager.getUserType() == UserType.STUDENT.value

    fun isTutor() = dataManager.getUserType() == UserType.TUTOR.value

    /**
     * A missing price counts as free; only a price of exactly 0.0 is free.
     */
    fun isFreeCourse() = (overview?.overViewCourseModel?.priceDetails?.coursePrice ?: 0.0) == 0.0

    /**
     * A priced course the signed-in student buys here: its coupon section offers the coupons before the purchase
     * (a bought course shows its payment summary instead and never reaches the coupons).
     */
    fun isPurchased() = isStudent() && !isFreeCourse()

    /**
     * Both outcomes hide the view's loader first. An error that isn't a RetrofitException shows
     * the default message.
     */
    private fun <T> call(single: Single<T>, isFirstLoad: Boolean, onAnswer: (T) -> Unit) {
        disposables.add(single.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe({
            view?.setLoading(false)
            onAnswer(it)
        }, { error ->
            view?.setLoading(false)
            val exception = error as? RetrofitException
            // Without a connection a first load shows the no-connection state; later calls keep the screen.
            if (exception?.kind == RetrofitException.ErrorKind.NETWORK && isFirstLoad) {
                view?.showNoConnection(context.getString(R.string.connection_error))
            } else {
                view?.showMessage(exception?.errorMessage ?: context.getString(R.string.api_default_error))
            }
        }))
    }

    /** Loads the overview; a first load without a connection shows the no-connection state. */
    fun fetchOverview(courseId: Int, isFirstLoad: Boolean) =
        call(dataManager.getCourseOverview(dataManager.getAccessToken(), courseId), isFirstLoad) {
            overview = it
            // For example, with no state picked and states [A, B], A is shown; with no states at
            // all, an empty-named state is shown.
            view?.showOverview(it, selectedState ?: it.overViewCourseModel?.states?.firstOrNull() ?: GetOverviewModel.States(""))
        }

    /**
     * Reloads never show the no-connection state.
     */
    fun loadOverview(courseId: Int) = fetchOverview(courseId, false)

    fun fetchCourseDetails(courseId: Int) = fetchOverview(courseId, false)

    /** Likes the course, or unlikes it when the user already likes it. */
    fun toggleLike(courseId: Int) =
        call(dataManager.toggleCourseLike(dataManager.getAccessToken(), courseId), false) { view?.onLikeUpdated(it.isLiked) }

    fun getPermissionRequests(permission: String) = CommonUtils.getPermissionEnums(permission)

    fun getPermissionRequests(permissions: Array<String>) = CommonUtils.getPermissionEnums(*permissions)

    /**
     * Paging state of fetchCoupons: the last page loaded, whether the list has not yet hit an
     * empty page, and the loading flag.
     */
    private var couponPage = 0
    private var moreCoupons = false
    private var loadingCoupons = false

    /** The first page of the course's coupons, or the next one; the list ends at an empty page. */
    fun fetchCoupons(firstLoad: Boolean, courseId: Int) {
        // For example, after pages 1 and 2 have loaded, the next call asks for page 3.
        val page = if (firstLoad) 1 else couponPage + 1
        // Stays true until setLoading(false) is called on this presenter; the call below only
        // resets the view's loader.
        loadingCoupons = true
        call(dataManager.getCoupons(dataManager.getAccessToken(), courseId, page), false) {
            // Advances only on success, so after a failure the same page is asked for again.
            couponPage = page
            moreCoupons = !it.data?.couponsList.isNullOrEmpty()
            view?.onCouponsFetched(firstLoad, it)
        }
    }

    fun isLoading() = loadingCoupons
    fun hasMore() = moreCoupons
    fun setLoading(loading: Boolean) {
        loadingCoupons = loading
    }

    /** The coupons show as the inline list on a free course, and as the code input of the coupon sheet on a course the student buys. */
    fun isCouponEnabled() = isFreeCourse()
    fun isCouponInputEnabled() = isPurchased()

    fun fetchCourseCoupons(courseId: Int) =
        call(dataManager.getCourseCoupon(dataManager.getAccessToken(), courseId), false) { view?.showCouponDetails(it) }

    fun applyCoupon(code: String, courseId: Int, couponId: String?) =
        call(dataManager.applyCoupon(dataManager.getAccessToken(), courseId, code, couponId), false) {
            view?.onCouponResult(it.code ?: code, it.type)
        }

    /** Takes the applied coupon off the course on screen. */
    fun removeCoupon(code: String) {
        // Without a loaded overview that has an id, nothing is sent.
        val courseId = overview?.overViewCourseModel?.metadata?.id ?: return
        call(dataManager.removeCoupon(dataManager.getAccessToken(), courseId), false) { view?.onCouponRemoved(code, it.code) }
    }

    fun redeemCoupon(code: String, redeemId: String) =
        call(dataManager.redeemCoupon(dataManager.getAccessToken(), code, redeemId), false) { view?.onCouponFetched(it) }

    fun onCodeSelected(index: Int, code: String) {}

    fun addToMyCourses(courseId: Int) =
        call(dataManager.addToMyCourses(dataManager.getAccessToken(), courseId), false) { view?.hideCouponLoader() }

    /** [price] in paise; the overview reloads with it. */
    fun setSellingPrice(courseId: Int, price: Long) =
        call(dataManager.setSellingPrice(dataManager.getAccessToken(), courseId, price), false) { loadOverview(courseId) }

    fun publishCourse(courseId: Int) =
        call(dataManager.publishCourse(dataManager.getAccessToken(), courseId), false) { loadOverview(courseId) }

    /** A student joins a live class the server found the student eligible for; its tutor goes live instead. */
    fun canJoinLive() = isStudent() && overview?.overViewCourseModel?.liveCard?.isLiveClassEligible == AppUtils.YesNo.YES.value

    /** Joins the course's live class (its tutor starts it) once the server lets the user. */
    fun joinLiveSession(courseId: Int) =
        call(dataManager.joinLiveSession(dataManager.getAccessToken(), courseId), false) { view?.startLiveSession(it, isTutor()) }

    /** -1 not downloaded, 0 downloading, 3 downloaded. */
    fun getDownloadStatus(id: String) = dataManager.getDownloadStatus(id)

    /**
     * 0 marks the content downloading.
     */
    fun markDownloading(id: String) = dataManager.setDownloadStatus(id, 0)

    /** Keeps the content for offline use; content not tracked yet takes the status it carries (3: downloaded). */
    fun saveContent(contentBaseModel: ContentBaseModel, courseId: Int) {
        // Set before saving, so the stored copy carries the course.
        contentBaseModel.courseId = courseId
        // Content already tracked keeps its status; only untracked content takes the status it
        // carries.
        if (getDownloadStatus(contentBaseModel.id.toString()) == -1) {
            dataManager.setDownloadStatus(contentBaseModel.id.toString(), contentBaseModel.status)
        }
        dataManager.saveContent(contentBaseModel)
    }
}
