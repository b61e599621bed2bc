/*
 * Declares what a screen can ask of the session: the user's role and ids, stored credentials and
 * push settings, and the organisation with its features, modules and permissions. It also declares
 * fetches of fee settings, organisation details, blocked packages and leads. Implementations
 * supply the behaviour, and onRetry and handleError take the same nullable Bundle and tag pair.
 */
package app.ui.base

import android.os.Bundle
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import permissions.core.Permission

/** What the app's screens ask of the session ViewModel. */
interface AppViewModelContract {
    fun onRetry(bundle: Bundle?, tag: String?)
    fun getTaxRate(): Float
    fun getCaretakerTutorId(): Int
    fun isLoggedIn(): Boolean
    fun storeCredentials(token: String?, email: String?)
    fun setPushEnabled(isPushEnabled: Boolean)
    fun getStoredOrgId(): Int
    fun isStudent(): Boolean
    fun isParent(): Boolean
    fun isTutor(): Boolean
    fun isGuest(): Boolean
    fun isOrgCodeValid(): Boolean
    fun getTutorId(): Int
    fun getHelpVideos(): ArrayList<HelpVideoData>
    fun fetchBlockedPackages()
    fun getPremiumType(): Int
    fun getUserModel(): UserBaseModel
    fun refreshPushToken(orgCode: String?)
    fun hasFeature(featureKey: String?): Boolean
    fun getSessionCount(): Int
    fun getLastUsedStudentId(): Int
    fun getOrgDetails(): OrganizationDetails?
    fun getOrganizationDetails(): OrganizationDetails?
    fun logout(shouldShowAlert: Boolean)
    /**
     * The exception is nullable, so an implementation has to cope with null as well as with every
     * RetrofitException kind.
     */
    fun handleError(exception: RetrofitException?, bundle: Bundle?, tag: String?)
    fun fetchFeeSettings(caretakerTutorId: Int)
    fun ensureChildSelected(): Boolean
    fun fetchOrgDetails()
    fun getMobile(): String?
    fun getEmail(): String?
    fun createLead(instalmentId: Int?)
    fun isPremium(): Boolean
    fun isModuleEnabled(moduleKey: String?): Boolean
    fun isFaculty(): Boolean
    fun hasPermission(permission: String?): Boolean
    /**
     * Takes any number of Android permission names, including none, and answers an array of the
     * permissions library's Permission values.
     */
    fun getPermissions(vararg permissions: String): Array<Permission>
    fun getToolbarDeeplink(): DeeplinkModel?
}
