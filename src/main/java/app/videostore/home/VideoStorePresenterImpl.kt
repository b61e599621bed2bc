/*
 * Keeps a nullable view between attachView and detachView and reads the session synchronously from
 * DataManager. The two server fetches subscribe on the io scheduler, are observed on the ui one,
 * and reach the view only while one is attached. The survey takes two calls: fetchSurveyHash
 * passes the server's hash to checkSurveyHash, and shouldShowSurvey records each hash it approves,
 * so a hash is approved once.
 */
package app.videostore.home

import android.app.Activity
import android.content.Context
import app.data.DataManager
import app.utils.enums.UserType
import app.utils.rx.SchedulerProvider
import co.lynde.lfrnc.R
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/** The store screen's presenter: the session from DataManager, the store's tabs and survey from the server. */
class VideoStorePresenterImpl @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val context: Context
) : VideoStorePresenter<VideoStoreView> {

    private var view: VideoStoreView? = null
    /**
     * Uses clear, not dispose, so that after detachView drops pending fetches the presenter can be
     * attached again and add new ones.
     */
    private val disposables = CompositeDisposable()

    override fun attachView(view: VideoStoreView) {
        this.view = view
    }

    override fun detachView() {
        disposables.clear()
        view = null
    }

    /**
     * Builds a fresh model from the stored fields on each call, or returns null when nobody is
     * signed in.
     */
    override fun getCurrentUser(): UserBaseModel? {
        if (!dataManager.isUserLoggedIn()) return null
        val user = UserBaseModel()
        user.id = dataManager.getUserId()
        user.name = dataManager.getUserName()
        user.email = dataManager.getUserEmail()
        user.mobile = dataManager.getUserMobile()
        user.type = dataManager.getUserType()
        return user
    }

    override fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    /**
     * Needs both the tutor role and a premium status of exactly "premium"; a premium student
     * answers false.
     */
    override fun isTutorPremium() =
        dataManager.getUserType() == UserType.TUTOR.value && dataManager.getPremiumStatus() == "premium"

    override fun getHelpVideos() = dataManager.getHelpVideos()

    /** Help content is about the content store, so it shows where the organisation has one. */
    override fun shouldShowHelpContent() = getOrganizationDetails()?.isContentStoreFeature == true

    override fun fetchStoreTabs() {
        disposables.add(
            dataManager.getStoreTabs(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ tabs -> view?.showTabs(tabs) }, { error ->
                    val exception = error as? RetrofitException
                    // A NETWORK-kind error shows connection_error and any other RetrofitException
                    // shows its own message. An error that is not a RetrofitException, or one with
                    // a null message, falls back to api_default_error.
                    view?.showNoConnection(
                        if (exception?.getKind() == RetrofitException.ErrorKind.NETWORK) context.getString(R.string.connection_error)
                        else exception?.getErrorMessage() ?: context.getString(R.string.api_default_error)
                    )
                })
        )
    }

    /**
     * A missing surveyHash key reaches the view as an empty hash.
     */
    override fun fetchSurveyHash(activity: Activity?) {
        disposables.add(
            dataManager.getSurveyHash(dataManager.getAccessToken())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                // Without a hash there is no survey to show, so a failure shows nothing.
                .subscribe({ answer -> view?.checkSurveyHash(answer.get("surveyHash")?.asString ?: "") }, {})
        )
    }

    /**
     * Checks, then records: the first call with a hash answers true and marks it shown, and every
     * later call with it answers false.
     */
    override fun shouldShowSurvey(hash: String): Boolean {
        if (dataManager.isSurveyShown(hash)) return false
        dataManager.setSurveyShown(hash)
        return true
    }
}
