package app.videostore.home

import android.app.Activity
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails

/** The store screen's presenter: the store tabs, the store survey and the signed-in session. */
interface VideoStorePresenter<V : VideoStoreView> {

    /**
     * Call attachView before fetching; in the implementation, results that arrive while detached
     * are dropped.
     */
    fun attachView(view: V)

    /**
     * Cancels pending fetches; the presenter can be attached again afterwards.
     */
    fun detachView()

    /** The signed-in user, or null when nobody is signed in. */
    fun getCurrentUser(): UserBaseModel?

    fun getOrganizationDetails(): OrganizationDetails?

    fun isTutorPremium(): Boolean

    /**
     * Both the list and its items may be null.
     */
    fun getHelpVideos(): List<HelpVideoData?>?

    fun shouldShowHelpContent(): Boolean

    /** Fetches the store tabs for [VideoStoreView.showTabs], or [VideoStoreView.showNoConnection]. */
    fun fetchStoreTabs()

    /** Fetches the store survey's hash for [VideoStoreView.checkSurveyHash]. */
    fun fetchSurveyHash(activity: Activity?)

    /** True the first time it is asked for a hash, false afterwards. */
    fun shouldShowSurvey(hash: String): Boolean
}
