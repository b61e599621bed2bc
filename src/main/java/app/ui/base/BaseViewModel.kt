/*
 * Holds session and account logic shared by screens through AppViewModelContract, keeps everything
 * in DataManager, and reaches the UI only by posting ViewAction objects to one LiveData. Network
 * calls are RxJava streams run on the io scheduler and observed on the ui scheduler. Each
 * subscription goes into the injected CompositeDisposable, which onCleared disposes. Failures pass
 * through handleError; on an expired token it calls refreshAuthToken, which saves the new token
 * and then either replays the failed call by its tag through retryRequest or logs the user out.
 * The save methods write login data field by field, and clearSession undoes them, along with push
 * topics and chat and analytics identities.
 */
package app.ui.base

import android.annotation.SuppressLint
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.DataManager
import app.data.analytics.ScreenTracker
import app.ui.base.BaseViewModel.Actions.ViewAction
import app.ui.common.validation.ValidationUtils
import app.utils.AppLogger
import app.utils.CleverTapInstanceSingleton
import app.utils.CommonUtils
import app.utils.enums.LoginMode
import app.utils.enums.UserType
import app.utils.rx.SchedulerProvider
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.model.login_signup_otp.StudentLoginDetails
import co.valmera.app.data.model.login_signup_otp.TutorLoginDetails
import co.valmera.app.data.model.login_signup_otp.UserLoginDetails
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.lynde.lfrnc.R
import com.freshchat.consumer.sdk.Freshchat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.push.IntercomPushClient
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import permissions.core.Permission
import java.util.ArrayList
import java.util.HashMap
import javax.inject.Inject

class BaseViewModel @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider,
    private val application: Application,
    private val firebaseMessaging: FirebaseMessaging,
    private val compositeDisposable: CompositeDisposable,
    private val cleverTapSingleton: CleverTapInstanceSingleton
) : ViewModel(), AppViewModelContract {
    /**
     * These tags go from the error handlers to handleError and come back to retryRequest, which
     * uses them to pick the call to replay after a token refresh, so the two values must stay
     * distinct.
     */
    private val feeSettingsApi = "API_FEE_SETTINGS"
    private val orgDetailsApi = "API_ORG_DETAILS"


    /**
     * This is the only stream of UI events. Only publishAction writes it, and every write happens
     * on the main thread. As with any LiveData, an inactive observer gets only the latest value
     * once it becomes active.
     */
    private val actions = MutableLiveData<ViewAction>()

    companion object Actions {
        // The Int passed by each subclass is neither stored nor read by the shown code, so
        // observers can only tell actions apart by their class.
        sealed class ViewAction(type: Int) {
            class ShowTitle protected constructor() : ViewAction(0) {
                val title: String? = null
            }

            class ShowMessage(val message: String?) : ViewAction(1)
            class NavigateToLogin : ViewAction(2)
            class NavigateHome : ViewAction(4)
            class SessionCleared : ViewAction(3)
            class ShowProgress(val visible: Boolean) : ViewAction(5)
            class ShowError(val error: String?) : ViewAction(-1)
            class RetryAction protected constructor() : ViewAction(0) {
                val tag: String? = null
                val bundle: Bundle? = null
            }

            class ShowFeeSettings(val feeSettingsModel: FeeSettingsModel) :
                ViewAction(7)

            class ShowFeeRetry : ViewAction(8)
            class ShowLead(val lead: CreateLeadResponse?) :
                ViewAction(9)

            class OrgDetailsLoaded : ViewAction(10)
            class ShowBlockedPackages(val blockedPackages: ArrayList<String>) :
                ViewAction(11)


        }

    }

    override fun onRetry(bundle: Bundle?, tag: String?) {

    }

    /**
     * ShowMessage is posted first, and only when shouldShowAlert is set. SessionCleared and
     * NavigateHome are always posted, and NavigateToLogin is added only for a manual sign-out.
     * clearCleverTapSession picks its id keys from the stored user type, and it runs before the
     * DataManager clear calls.
     */
    fun clearSession(shouldShowAlert: Boolean, manualSignoutAction: Boolean) {

        when {
            shouldShowAlert -> {
                publishAction(ViewAction.ShowMessage("You have been logged out.\nLogin again please"))


            }
        }

        Freshchat.resetUser(application)
        Intercom.client().logout()
        clearCleverTapSession()
        unsubscribeTopics(getOrgCode())
        dataManager.setLoginMode(LoginMode.MODE_LOGGED_OUT)
        dataManager.clearUserData()
        dataManager.clearSessionData()
        publishAction(ViewAction.SessionCleared())
        dataManager.clearAppData()
        publishAction(ViewAction.NavigateHome())
        ScreenTracker.stopSession()

        if (manualSignoutAction)
            publishAction(ViewAction.NavigateToLogin())

        CacheClearThread().start()
    }

    /**
     * -1 means no rate is cached. A cached rate, such as 18.0, is returned straight away.
     * Otherwise a fee-settings fetch starts for the stored caretaker tutor id and -1 is returned
     * at once; the real rate comes later through ShowFeeSettings, after fetchFeeSettings has
     * cached it.
     */
    override fun getTaxRate(): Float {
        var taxRate = -1f

        if (dataManager.getTaxRate() != taxRate)
            taxRate = dataManager.getTaxRate()
        else
            fetchFeeSettings(dataManager.getCaretakerTutorId())

        return taxRate
    }

    override fun getCaretakerTutorId(): Int {
        return dataManager.getCaretakerTutorId()
    }

    override fun isLoggedIn(): Boolean {
        return dataManager.isUserLoggedIn()
    }

    override fun storeCredentials(token: String?, email: String?) {
        dataManager.storeCredentials(token, email)
    }

    override fun setPushEnabled(isPushEnabled: Boolean) {
        dataManager.setPushEnabled(isPushEnabled)
    }

    override fun getStoredOrgId(): Int {
        return dataManager.getStoredOrgId()
    }

    /**
     * Each role check compares the stored user type code with one UserType value and reads
     * DataManager again on every call.
     */
    override fun isStudent(): Boolean {
        return dataManager.getUserType() == UserType.STUDENT.value
    }

    override fun isParent(): Boolean {
        return dataManager.getUserType() == UserType.PARENT.value
    }

    override fun isTutor(): Boolean {
        return dataManager.getUserType() == UserType.TUTOR.value
    }

    override fun isGuest(): Boolean {
        return dataManager.getUserType() == UserType.GUEST.value
    }

    /**
     * Passes the stored org code to ValidationUtils and makes no network call.
     */
    override fun isOrgCodeValid(): Boolean {
        return ValidationUtils.isValid(dataManager.getStoredOrgCode())
    }

    override fun getTutorId(): Int {
        return dataManager.getTutorId()
    }

    override fun getHelpVideos(): ArrayList<HelpVideoData> {
        return dataManager.getHelpVideos()
    }

    fun getActions(): LiveData<ViewAction> {
        return actions
    }

    /**
     * ShowBlockedPackages is posted only when the returned list has entries, so observers never
     * get an empty list. No progress action is shown for this call.
     */
    override fun fetchBlockedPackages() {
        compositeDisposable.add(
            dataManager.getBlockedPackages(
                dataManager.getAccessToken()
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    val blockedPackagesData =
                        response.data.blockedPackages

                    if (blockedPackagesData.isNotEmpty()) {
                        publishAction(ViewAction.ShowBlockedPackages(blockedPackages = blockedPackagesData))
                    }
                }, {}) // A failed fetch publishes nothing either.
        )
    }

    override fun getPremiumType(): Int {
        return dataManager.getPremiumType()
    }

    /**
     * A new UserBaseModel is built from the separately stored user fields on each call, so changes
     * to the returned object are not written back.
     */
    override fun getUserModel(): UserBaseModel {
        val userBaseModel = UserBaseModel()
        userBaseModel.id = dataManager.getUserId()
        userBaseModel.name = dataManager.getUserName()
        userBaseModel.email = dataManager.getUserEmail()
        userBaseModel.mobile = dataManager.getUserMobile()
        userBaseModel.type = dataManager.getUserType()
        return userBaseModel
    }

    // Unsubscribes from the organization and user-group push topics
    fun unsubscribeTopics(orgCode: String) {
        // Covers the topics of every role and premium state that registerDevice can subscribe,
        // whatever the current user type is. The wl_ topics are skipped for the org code clp,
        // matching registerDevice, which never subscribes them for that code.
        firebaseMessaging.unsubscribeFromTopic(orgCode)
        firebaseMessaging.unsubscribeFromTopic("valmera_all")

        if (orgCode != "clp") {
            firebaseMessaging.unsubscribeFromTopic("wl_all")
            firebaseMessaging.unsubscribeFromTopic("wl_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_students")
            firebaseMessaging.unsubscribeFromTopic("wl_parents")
            firebaseMessaging.unsubscribeFromTopic("wl_pro_tutors")
            firebaseMessaging.unsubscribeFromTopic("wl_non_pro_tutors")
        }

        firebaseMessaging.unsubscribeFromTopic("tutors")
        firebaseMessaging.unsubscribeFromTopic("students")
        firebaseMessaging.unsubscribeFromTopic("parents")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_tutors")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_students")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_parents")
        firebaseMessaging.unsubscribeFromTopic("pro_tutors")
        firebaseMessaging.unsubscribeFromTopic("non_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_pro_tutors")
        firebaseMessaging.unsubscribeFromTopic(orgCode + "_non_pro_tutors")
    }

    @SuppressLint("CheckResult")
    override fun refreshPushToken(orgCode: String?) {


        // A null orgCode skips the whole method. The migration runs once: while the migrated flag
        // is unset, the stored token and sent flag are reset, so a logged-in user registers again,
        // and then the flag is set so the reset never repeats.
        orgCode?.let {
            if (!dataManager.isDeviceTokenMigrated()) {
                dataManager.setDeviceToken(null)
                dataManager.setDeviceTokenSent(false)
                dataManager.setDeviceTokenMigrated(true)
            }

            // Registration is attempted only while logged in and not yet sent. A null orgCode
            // skips everything.
            if (!dataManager.isDeviceTokenSent() && dataManager.getLoginMode() == LoginMode.MODE_LOGGED_IN.type) {
                // The old token is cleared before Firebase is asked. Only registerDevice stores a
                // token again, and only after the server accepts it.
                dataManager.setDeviceToken(null)
                dataManager.setDeviceTokenSent(false)


                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                    OnCompleteListener<InstanceIdResult> { task ->
                        if (!task.isSuccessful) {
                            return@OnCompleteListener
                        }

                        if (task.result != null) {
                            val newToken = task.result!!.token


                            registerDevice(orgCode, newToken)
                        }


                    }
                )
            }
        }
    }

    override fun hasFeature(featureKey: String?): Boolean {
        return dataManager.hasFeature(featureKey)
    }

    /**
     * Overwrites the CleverTap profile with placeholder values instead of removing it, and sends
     * -1 as the push registration id. Any exception is logged and swallowed, so clearSession goes
     * on with the rest of sign-out.
     */
    fun clearCleverTapSession() {
        try {
            if (cleverTapSingleton.getCleverTapApi(application) != null) {
                val profileUpdate = HashMap<String, Any>()
                profileUpdate["Name"] = "Unidentified User"
                profileUpdate["Email"] = "null@null.com"
                profileUpdate["Identity"] = "-1"
                profileUpdate["Phone"] = "-1"
                profileUpdate["Photo"] = "-1"
                profileUpdate["Org Code"] = "-1"
                profileUpdate["Org Id"] = "-1"
                profileUpdate["User Id"] = "-1"
                profileUpdate["User Type"] = "-1"
                // The first matching role adds its id keys. A guest or unknown type adds none.
                when {
                    isTutor() -> {
                        profileUpdate["Tutor Id"] = "-1"
                        profileUpdate["isTutorPremium"] = "-1"

                    }
                    isStudent() -> {
                        profileUpdate["Student Id"] = "-1"
                    }
                    isParent() -> {
                        profileUpdate["Parent Id"] = "-1"
                    }
                }
                cleverTapSingleton.getCleverTapApi(application).pushProfile(profileUpdate)
                cleverTapSingleton.getCleverTapApi(application).pushFcmRegistrationId("-1", true)
            }
        } catch (e: Exception) {
            AppLogger.logError("ERROR : Clevertap Session Clear")
            CommonUtils.logException(e)
        }
    }

    @SuppressLint("CheckResult")
    private fun registerDevice(orgCode: String?, fcmToken: String?) {
        if (!TextUtils.isEmpty(fcmToken)) {
            firebaseMessaging.unsubscribeFromTopic(orgCode + "_unregistered_user")
            firebaseMessaging.unsubscribeFromTopic("unregistered_user")

            firebaseMessaging.subscribeToTopic(orgCode)
            firebaseMessaging.subscribeToTopic("valmera_all")
            if (orgCode != "clp")
                firebaseMessaging.subscribeToTopic("wl_all")

            if (dataManager.getUserType() == UserType.TUTOR.value) {
                firebaseMessaging.subscribeToTopic("tutors")
                firebaseMessaging.subscribeToTopic(orgCode + "_tutors")

                if (isPremium()) {
                    firebaseMessaging.subscribeToTopic("pro_tutors")
                    firebaseMessaging.subscribeToTopic(orgCode + "_pro_tutors")
                } else {
                    firebaseMessaging.subscribeToTopic("non_pro_tutors")
                    firebaseMessaging.subscribeToTopic(orgCode + "_non_pro_tutors")
                }

                if (orgCode != "clp") {
                    firebaseMessaging.subscribeToTopic("wl_tutors")
                    if (isPremium()) {
                        firebaseMessaging.subscribeToTopic("wl_pro_tutors")
                    } else {
                        firebaseMessaging.subscribeToTopic("wl_non_pro_tutors")
                    }
                }
            } else if (dataManager.getUserType() == UserType.STUDENT.value) {
                firebaseMessaging.subscribeToTopic("students")
                firebaseMessaging.subscribeToTopic(orgCode + "_students")

                if (orgCode != "clp") {
                    firebaseMessaging.subscribeToTopic("wl_students")
                }
            } else if (dataManager.getUserType() == UserType.PARENT.value) {
                firebaseMessaging.subscribeToTopic("parents")
                firebaseMessaging.subscribeToTopic(orgCode + "_parents")

                if (orgCode != "clp") {
                    firebaseMessaging.subscribeToTopic("wl_parents")
                }
            }
            val freshchat = Freshchat.getInstance(application)
            // The !! cannot throw here, because TextUtils.isEmpty above already returns true for a
            // null token.
            freshchat.setPushRegistrationToken(fcmToken!!)

            if (cleverTapSingleton.getCleverTapApi(application) != null) {
                cleverTapSingleton.getCleverTapApi(application).pushFcmRegistrationId(fcmToken, true)
            }

            val pushClient = IntercomPushClient()
            pushClient.sendTokenToIntercom(application, fcmToken)


            compositeDisposable.add(
                dataManager.registerDeviceToken(
                    dataManager.getAccessToken(),
                    buildDeviceTokenRequest(fcmToken, true)
                ).subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe({

                        // Only this success path marks the token as sent, and that is what stops
                        // refreshPushToken from registering again. With the empty error handler, a
                        // failed request leaves the flag false, so a later refreshPushToken call
                        // tries again.
                        dataManager.setDeviceToken(fcmToken)
                        dataManager.setDeviceTokenSent(true)

                    }, {

                    })
            )
        }

    }

    override fun getSessionCount(): Int {
        return dataManager.getSessionCount()
    }

    override fun getLastUsedStudentId(): Int {
        return dataManager.getLastUsedStudentId()
    }


    /**
     * The org code and id come from app resources, not from stored login data.
     */
    fun getOrgCode(): String {
        return application.getString(R.string.valmera_org_code)
    }

    /**
     * Integer.parseInt throws NumberFormatException if the resource text is not a whole number.
     */
    fun getOrgId(): Int {
        return Integer.parseInt(application.getString(R.string.valmera_org_id))
    }

    /**
     * A missing or empty stored JSON gives null. Otherwise Gson parses, on every call, the JSON
     * written by saveOrganizationDetails or saveLoginDetails.
     */
    override fun getOrgDetails(): OrganizationDetails? {
        val orgDetailsJson = dataManager.getOrgDetailsJson()
        return if (orgDetailsJson != null && orgDetailsJson != "") {
            Gson().fromJson(orgDetailsJson, object : TypeToken<OrganizationDetails>() {

            }.type)
        } else {
            null
        }
    }

    override fun getOrganizationDetails(): OrganizationDetails? {
        return getOrgDetails()
    }

    /**
     * Like each save method below, this stores nothing when the argument is null.
     */
    fun saveTokens(loginDetails: UserLoginDetails?) {
        loginDetails?.let {
            dataManager.setAccessToken(loginDetails.token)
            dataManager.setRefreshToken(loginDetails.refreshToken)
            dataManager.setTokenExpiryTime(loginDetails.tokenExpiryTime)
        }
    }

    /**
     * Help videos and the YouTube key are overwritten only when the tutor payload carries
     * organization details. The upgrade model is stored as Gson JSON.
     */
    fun saveTutorDetails(tutorLoginDetails: TutorLoginDetails?) {
        tutorLoginDetails?.let {
            dataManager.setTutorId(tutorLoginDetails.tutorId)
            dataManager.setPremiumExpiry(tutorLoginDetails.premiumExpiry)
            dataManager.setPremiumStatus(tutorLoginDetails.premiumStatus)
            dataManager.setPremiumType(tutorLoginDetails.premiumType)
            val json =
                Gson().toJson(tutorLoginDetails.upgradeToProModel)
            dataManager.setUpgradeToProJson(json)
            if (tutorLoginDetails.organizationDetails != null) {
                dataManager.setHelpVideos(tutorLoginDetails.organizationDetails.helpVideos)
                dataManager.setYoutubeKey(tutorLoginDetails.organizationDetails.youtubeKey)
            }
        }
    }

    fun saveStudentDetails(studentLoginDetails: StudentLoginDetails?) {
        studentLoginDetails?.let {
            dataManager.setStudentId(studentLoginDetails.studentId)
            val json =
                Gson().toJson(studentLoginDetails.parents)
            dataManager.setParentsJson(json)
        }
    }

    /**
     * Keeps the current selection if that child is still in the new list. Otherwise it selects the
     * first child, and it stores -1 when there are no children. Example: with a stored selection
     * of 42, the children 7 and 42 keep 42, while the children 7 and 9 switch to 7.
     */
    fun saveParentDetails(parentLoginDetails: ParentLoginDetails?) {
        parentLoginDetails?.let {
            dataManager.setParentId(parentLoginDetails.parentId)
            val json =
                Gson().toJson(parentLoginDetails.children)
            // This is saved before the selection check because hasStudentWithId reads the children
            // back from this stored JSON.
            dataManager.setChildrenJson(json)
            if (parentLoginDetails.children.isNotEmpty()) {
                if (dataManager.getSelectedStudentId() != -1 && hasStudentWithId(dataManager.getSelectedStudentId())) {
                    dataManager.setSelectedStudentId(dataManager.getSelectedStudentId())
                } else {
                    dataManager.setSelectedStudentId(parentLoginDetails.children[0].studentId)
                }
            } else {
                dataManager.setSelectedStudentId(-1)
                // No children
            }
        }
    }

    /**
     * Parses the stored children JSON again on each call and scans the list in order until it
     * finds a matching studentId.
     */
    fun hasStudentWithId(studentId: Int): Boolean {
        var foundStudent = false
        val students =
            Gson().fromJson<ArrayList<StudentBaseModel>>(
                dataManager.getChildrenJson(),
                object : TypeToken<ArrayList<StudentBaseModel>>() {}.type
            )
        for (student in students) {
            if (student.studentId == studentId) {
                foundStudent = true
                break
            }
        }
        return foundStudent
    }

    /**
     * fetchOrgDetails uses this. Unlike saveLoginDetails, it also stores the help videos.
     */
    fun saveOrganizationDetails(organizationDetails: OrganizationDetails?) {
        organizationDetails?.let {
            dataManager.setContentStoreFeature(organizationDetails.isContentStoreFeature)
            dataManager.setStoreEnabled(organizationDetails.isStoreEnabled)
            dataManager.setGroupStudyEnabled(organizationDetails.isGroupStudyEnabled)
            val json = Gson().toJson(organizationDetails)
            dataManager.setOrgDetailsJson(json)
            dataManager.setHelpVideos(organizationDetails.helpVideos)
            dataManager.setYoutubeKey(organizationDetails.youtubeKey)
            dataManager.setWatermarkActive(organizationDetails.isWatermarkActive)
        }
    }

    /**
     * refreshPushToken requires the logged-in mode set here before it registers a device. The
     * mobile is stored with a leading plus, so 15550100 becomes +15550100.
     */
    fun saveLoginDetails(loginDetails: UserLoginDetails?) {
        loginDetails?.let {
            dataManager.setLoginMode(LoginMode.MODE_LOGGED_IN)

            // User details
            dataManager.setUserId(loginDetails.user.id)
            dataManager.setUserName(loginDetails.user.name)
            dataManager.setUserEmail(loginDetails.user.email)
            dataManager.setUserMobile("+" + loginDetails.user.mobile)
            dataManager.setUserImageUrl(loginDetails.user.imageUrl)
            dataManager.setUserDob(loginDetails.user.dob)
            dataManager.setUserBio(loginDetails.user.bio)
            dataManager.setUserType(loginDetails.user.type)

            // The organization settings are written only inside this block, so a login without
            // userSettings leaves the stored org details as they were.
            loginDetails.userSettings?.let {
                // User settings
                dataManager.setSmsEnabled(loginDetails.userSettings.sms)
                dataManager.setEmailsEnabled(loginDetails.userSettings.emails)
                dataManager.setNotificationsEnabled(loginDetails.userSettings.notifications)

                // Organization settings
                dataManager.setContentStoreFeature(loginDetails.organizationDetails.isContentStoreFeature)
                dataManager.setStoreEnabled(loginDetails.organizationDetails.isStoreEnabled)
                dataManager.setGroupStudyEnabled(loginDetails.organizationDetails.isGroupStudyEnabled)
                val orgDetailsJson =
                    Gson().toJson(loginDetails.organizationDetails)
                dataManager.setOrgDetailsJson(orgDetailsJson)
                dataManager.setYoutubeKey(loginDetails.organizationDetails.youtubeKey)
                dataManager.setWatermarkActive(loginDetails.organizationDetails.isWatermarkActive)
            }
        }
    }

    /**
     * Always counted as a manual sign-out, so NavigateToLogin is posted after the session is
     * cleared.
     */
    override fun logout(shouldShowAlert: Boolean) {
        clearSession(shouldShowAlert, true)
    }

    /**
     * On the main thread the value is set directly. From any other thread a Main-dispatcher
     * coroutine in viewModelScope sets it later, so the action is lost if the ViewModel is cleared
     * before that coroutine runs.
     */
    fun publishAction(action: ViewAction) {
        if (Looper.myLooper() == Looper.getMainLooper())
            actions.value = action
        else
            viewModelScope.launch(Dispatchers.Main) {
                actions.value = action
            }
    }

    /**
     * Each failure becomes one ShowError, except an HTTP 401 with an expired token, which calls
     * refreshAuthToken and shows no error. A null exception shows the default API error. Other
     * HTTP failures use the server message, or the generic text when there is none, and network
     * failures show the connection message. Example: a 500 carrying the message Server busy shows
     * Server busy.
     */
    override fun handleError(
        exception: RetrofitException?,
        bundle: Bundle?,
        tag: String?
    ) {
        if (exception == null) {
            publishAction(ViewAction.ShowError(getStringSafe(R.string.api_default_error)))
        } else {
            when (exception.getKind()) {
                RetrofitException.ErrorKind.HTTP -> {
                    if (exception.getCode() == 401 && exception.isTokenExpired()) {
                        refreshAuthToken(bundle, tag)
                    } else {
                        if (exception.getErrorMessage() != null)
                            publishAction(ViewAction.ShowError(exception.getErrorMessage()))
                        else publishAction(ViewAction.ShowError(getStringSafe(R.string.some_error)))
                    }
                }

                RetrofitException.ErrorKind.NETWORK -> {
                    publishAction(ViewAction.ShowError(getStringSafe(R.string.connection_error)))
                }
                else -> {
                    publishAction(ViewAction.ShowError(getStringSafe(R.string.some_error)))
                }
            }
        }
    }

    /**
     * Gives an empty string if the resource lookup throws, so an error action can carry empty
     * text.
     */
    fun getStringSafe(resourceId: Int): String {

        return try {
            application.getString(resourceId)
        } catch (e: Exception) {
            ""
        }
    }


    @SuppressLint("CheckResult")
    fun refreshAuthToken(
        bundle: Bundle?,
        tag: String?
    ) {
        publishAction(ViewAction.ShowProgress(true))

        compositeDisposable.add(
            dataManager.refreshAuthToken(
                buildAuthTokenRequest()
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { authTokenModel ->
                        dataManager.setAccessToken(authTokenModel.authToken.token)
                        dataManager.setTokenExpiryTime(authTokenModel.authToken.tokenExpiryTime)
                        // Progress is hidden before the replay, which shows its own.
                        publishAction(ViewAction.ShowProgress(false))
                        retryRequest(bundle, tag)
                    }, {
                        publishAction(ViewAction.ShowProgress(false))
                        logout(true)

                    }
                )
        )
    }

    @SuppressLint("CheckResult")
    override fun fetchFeeSettings(caretakerTutorId: Int) {
        publishAction(ViewAction.ShowProgress(true))

        compositeDisposable.add(
            dataManager.getFeeSettings(
                dataManager.getAccessToken(),
                if (caretakerTutorId == -1) null else caretakerTutorId
            ).subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { feeSettingsModel ->
                        dataManager.setTaxRate(feeSettingsModel.feeSettings.tax)
                        dataManager.setCaretakerTutorId(caretakerTutorId)
                        publishAction(ViewAction.ShowProgress(false))
                        publishAction(ViewAction.ShowFeeSettings(feeSettingsModel))
                    }, { throwable ->
                        publishAction(ViewAction.ShowProgress(false))
                        publishAction(ViewAction.ShowMessage("Error fetching tax settings !!\nTry again."))
                        publishAction(ViewAction.ShowFeeRetry())

                        val bundle = Bundle()
                        bundle.putInt("CARETAKER_TUTOR_ID", caretakerTutorId)
                        handleError(throwable as RetrofitException, bundle, feeSettingsApi)
                    }
                )
        )
    }

    /**
     * A null or unknown tag replays nothing. A fee-settings replay reads its tutor id from the
     * bundle built in fetchFeeSettings.
     */
    fun retryRequest(bundle: Bundle?, tag: String?) {
        when (tag) {
            feeSettingsApi -> {
                if (bundle == null) {
                    throw NullPointerException()
                } else {
                    fetchFeeSettings(bundle.getInt("CARETAKER_TUTOR_ID"))
                }
            }
            orgDetailsApi -> {
                fetchOrgDetails()
            }

        }
    }

    /**
     * Example: the token abc with includeDeviceType true gives
     * {"deviceType":"android","deviceToken":"abc"}.
     */
    fun buildDeviceTokenRequest(fcmToken: String, includeDeviceType: Boolean): JsonObject {

        val jsonObject = JsonObject()
        if (includeDeviceType)
            jsonObject.addProperty("deviceType", "android")
        jsonObject.addProperty("deviceToken", fcmToken)
        return jsonObject
    }

    /**
     * Both values are read when the request is built, so a refresh token saved later is not
     * included.
     */
    fun buildAuthTokenRequest(): JsonObject {
        val jsonObject = JsonObject()
        jsonObject.addProperty("refreshToken", dataManager.getRefreshToken())
        jsonObject.addProperty("orgId", getOrgId())
        return jsonObject
    }

    /**
     * Returns false for anyone who is not a parent, and for a parent with no stored children. For
     * a parent with children it selects the first child only when the stored selection is -1, and
     * then returns true. It does not check that an existing selection is still in the list.
     */
    override fun ensureChildSelected(): Boolean {

        if (!isParent()) return false

        var selected = false
        val children =
            Gson().fromJson<ArrayList<StudentBaseModel>>(
                dataManager.getChildrenJson(),
                object : TypeToken<ArrayList<StudentBaseModel>>() {}.type
            )

        if (children != null && children.size > 0) {
            if (dataManager.getSelectedStudentId() == -1) {
                dataManager.setSelectedStudentId(children[0].studentId)
            }
            selected = true
        }

        return selected
    }

    @SuppressLint("CheckResult")
    override fun fetchOrgDetails() {
        publishAction(ViewAction.ShowProgress(true))
        compositeDisposable.add(
            dataManager.getOrgDetails(
                dataManager.getAccessToken()
            ).subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { orgDetailsResponse ->
                        publishAction(ViewAction.ShowProgress(false))
                        saveOrganizationDetails(
                            orgDetailsResponse.orgDetailsData!!.organizationDetails
                        )

                        publishAction(ViewAction.OrgDetailsLoaded())
                    }, { throwable ->
                        publishAction(ViewAction.ShowProgress(false))
                        val error = throwable as RetrofitException
                        handleError(error, null, orgDetailsApi)
                    }
                )
        )
    }

    override fun getMobile(): String? {
        return dataManager.getUserMobile()
    }

    override fun getEmail(): String? {
        return dataManager.getUserEmail()
    }

    @SuppressLint("CheckResult")
    override fun createLead(instalmentId: Int?) {
        val jsonObject = JsonObject()
        if (instalmentId != null) {
            jsonObject.addProperty("instalmentId", instalmentId)
        }
        publishAction(ViewAction.ShowProgress(true))
        compositeDisposable.add(
            dataManager.createLead(dataManager.getAccessToken(), jsonObject)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ result ->
                    publishAction(ViewAction.ShowProgress(false))
                    publishAction(ViewAction.ShowLead(result))
                }, { t ->
                    publishAction(ViewAction.ShowProgress(false))
                    publishAction(ViewAction.ShowMessage((t as? RetrofitException)?.getErrorMessage()))
                })
        )
    }

    /**
     * An exact, case-sensitive match on the stored premium status. registerDevice also uses it to
     * choose between the pro and non-pro tutor topics.
     */
    override fun isPremium(): Boolean {
        val premiumStatus = dataManager.getPremiumStatus()
        return premiumStatus == "premium"
    }

    override fun isModuleEnabled(moduleKey: String?): Boolean {
        return dataManager.isModuleEnabled(
            moduleKey
        )
    }

    /**
     * A status is never both premium and faculty, because each check matches one exact string.
     */
    override fun isFaculty(): Boolean {
        val premiumStatus = dataManager.getPremiumStatus()
        return premiumStatus == "faculty"
    }

    override fun hasPermission(permission: String?): Boolean {
        return dataManager.hasPermission(permission)
    }

    override fun getPermissions(vararg permissions: String): Array<Permission> {
        return CommonUtils.getPermissionEnums(*permissions)
    }

    /**
     * Looks only at the first toolbar item. Missing details, an empty list or a first item without
     * a deeplink give null, and later items are never searched.
     */
    override fun getToolbarDeeplink(): DeeplinkModel? {
        val organizationDetailsRes = getOrgDetails()
        if (organizationDetailsRes != null && organizationDetailsRes.toolbarItems != null && organizationDetailsRes.toolbarItems.size > 0) {
            organizationDetailsRes.toolbarItems[0].deeplink?.let {
                return it
            }
            return null
        }
        return null
    }

    /**
     * Disposing cancels any request still in flight, so its success and error handlers never run
     * after clearing. A pending device registration is cancelled too, and its token stays unsent.
     */
    override fun onCleared() {
        super.onCleared()
        compositeDisposable.dispose()
    }

}
