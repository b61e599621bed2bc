/*
 * Acts as the single gateway for stored values and server calls. Every server method wraps the raw
 * access token in a Bearer header and returns whatever ApiService returns, unchanged. Stored
 * values go through one private put() that maps each value's type to a SharedPreferences setter.
 * Getters supply their own defaults, so removing a key, by a null put or a prefix clear, turns a
 * value back into that default. JSON blobs such as org details and help videos are stored as
 * strings and parsed with the shared Gson instance on every read.
 */
package app.data

import android.content.Context
import app.data.network.ApiService
import app.utils.enums.LoginMode
import co.lynde.lfrnc.R
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's data: stored values in SharedPreferences, server calls through Retrofit. Keys starting
 * with "session_" belong to the signed-in session, "user_" to the user, "app_" to the app's data and
 * "install_" to the installation; the "settings" preferences (server, sign-in user) are never cleared.
 */
@Singleton
class DataManager @Inject constructor(private val context: Context) {

    /**
     * Holds every prefixed key. The clear methods match by prefix, so a key written here without
     * one of the known prefixes survives all three of them.
     */
    private val prefs = context.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE)
    /**
     * This class only reads this file; an absent key falls back to the matching string resource.
     */
    private val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Built on the first server call, so the base URL is read once and a later change to
     * server_base_url is not seen by this instance. Retrofit rejects a base URL that does not end
     * with "/".
     */
    private val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(settings.getString("server_base_url", null) ?: context.getString(R.string.server_base_url))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * A null token stays null instead of becoming "Bearer null"; for example, token abc becomes
     * "Bearer abc".
     */
    private fun bearer(accessToken: String?) = accessToken?.let { "Bearer $it" }

    /**
     * Picks the typed setter from the runtime type. A null value removes the key, so the getter
     * returns its default again: setDownloadStatus(id, null) makes getDownloadStatus return -1.
     * Any other type, such as a Double, is stored through toString() and must be read back with
     * getString.
     */
    private fun put(key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            null -> editor.remove(key)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        editor.apply()
    }

    private fun clear(prefix: String) {
        val editor = prefs.edit()
        // Collects the matching keys from a snapshot of all entries, then removes them in one
        // edit. For example, clear("user_") drops user_id and user_type but leaves app_ and
        // session_ keys.
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun getSignInUser(): String =
        settings.getString("signin_user", null) ?: context.getString(R.string.signin_user)

    // Server calls
    fun signIn(user: String) = api.signIn(JsonObject().apply { addProperty("user", user) })
    fun refreshAuthToken(body: JsonObject) = api.refreshAuthToken(body)
    /**
     * Authorized calls pass the token through bearer(), so callers hand in the raw token from
     * getAccessToken().
     */
    fun registerDeviceToken(accessToken: String?, body: JsonObject) = api.registerDeviceToken(bearer(accessToken), body)
    fun getFeeSettings(accessToken: String?, caretakerTutorId: Int?) = api.getFeeSettings(bearer(accessToken), caretakerTutorId)
    fun getOrgDetails(accessToken: String?) = api.getOrgDetails(bearer(accessToken))
    fun createLead(accessToken: String?, body: JsonObject) = api.createLead(bearer(accessToken), body)
    fun getBlockedPackages(accessToken: String?) = api.getBlockedPackages(bearer(accessToken))

    fun getBatches(accessToken: String?, page: Int, pageSize: Int, query: String?, sortKey: String?) =
        api.getBatches(bearer(accessToken), page, pageSize, query, sortKey)
    fun createBatch(accessToken: String?, body: JsonObject) = api.createBatch(bearer(accessToken), body)
    /**
     * Returns null when the value was never set or after clearUserData has run.
     */
    fun getUpgradeToProJson(): String? = prefs.getString("user_upgrade_pro", null)
    /**
     * Returns false until setContentStoreFeature stores a value, and again after clearAppData.
     */
    fun isContentStoreFeature() = prefs.getBoolean("app_content_store", false)

    fun getStoreTabs(accessToken: String?) = api.getStoreTabs(bearer(accessToken))
    fun getStoreCourses(accessToken: String?, tab: String?, search: String?) = api.getStoreCourses(bearer(accessToken), tab, search)
    fun getSurveyHash(accessToken: String?) = api.getSurveyHash(bearer(accessToken))
    /**
     * Parses the stored JSON on every call; returns null when none is stored.
     */
    fun getOrganizationDetails() = orgDetails()
    /**
     * One flag per hash, so a new hash counts as not shown. As a user_ key, it resets with
     * clearUserData.
     */
    fun isSurveyShown(hash: String) = prefs.getBoolean("user_survey_shown_$hash", false)
    fun setSurveyShown(hash: String) = put("user_survey_shown_$hash", true)

    fun getChatFilters(accessToken: String?) = api.getChatFilters(bearer(accessToken))
    fun getChatRecipients(accessToken: String?, types: String, batches: String, courses: String, specialFilters: String) =
        api.getChatRecipients(bearer(accessToken), types, batches, courses, specialFilters)

    fun getCourseOverview(accessToken: String?, courseId: Int) = api.getCourseOverview(bearer(accessToken), courseId)
    fun toggleCourseLike(accessToken: String?, courseId: Int) = api.toggleCourseLike(bearer(accessToken), courseId)

    fun getCoupons(accessToken: String?, courseId: Int, page: Int) = api.getCoupons(bearer(accessToken), courseId, page)
    fun getCourseCoupon(accessToken: String?, courseId: Int) = api.getCourseCoupon(bearer(accessToken), courseId)
    fun applyCoupon(accessToken: String?, courseId: Int, code: String, redeemId: String?) = api.applyCoupon(
        bearer(accessToken), courseId, JsonObject().apply { addProperty("code", code); addProperty("redeemId", redeemId) })
    fun removeCoupon(accessToken: String?, courseId: Int) = api.removeCoupon(bearer(accessToken), courseId)
    fun redeemCoupon(accessToken: String?, code: String, redeemId: String) =
        api.redeemCoupon(bearer(accessToken), JsonObject().apply { addProperty("code", code); addProperty("redeemId", redeemId) })
    fun addToMyCourses(accessToken: String?, courseId: Int) = api.addToMyCourses(bearer(accessToken), courseId)
    /**
     * price is sent unchanged as the JSON number "price".
     */
    fun setSellingPrice(accessToken: String?, courseId: Int, price: Long) =
        api.setSellingPrice(bearer(accessToken), courseId, JsonObject().apply { addProperty("price", price) })
    fun publishCourse(accessToken: String?, courseId: Int) = api.publishCourse(bearer(accessToken), courseId)

    fun joinLiveSession(accessToken: String?, courseId: Int) = api.joinLiveSession(bearer(accessToken), courseId)
    fun downloadFile(accessToken: String?, url: String) = api.downloadFile(bearer(accessToken), url)
    /** Offline downloads: a content's status (-1 none, 0 downloading, 3 downloaded) and the content kept by its url. */
    fun getDownloadStatus(id: String) = prefs.getInt("app_download_status_$id", -1)
    /**
     * A null status removes the key, so the content reads -1 again.
     */
    fun setDownloadStatus(id: String, status: Int?) = put("app_download_status_$id", status)
    /**
     * Keyed by url, not id, so two contents with the same url share one entry and the last save
     * wins.
     */
    fun saveContent(content: ContentBaseModel) = put("app_download_content_${content.url}", gson.toJson(content))
    /**
     * Returns null unless content was saved under exactly this url string.
     */
    fun getSavedContent(url: String): ContentBaseModel? =
        prefs.getString("app_download_content_$url", null)?.let { gson.fromJson(it, ContentBaseModel::class.java) }

    // Session
    fun setLoginMode(mode: LoginMode) {
        // Grows by one on every MODE_LOGGED_IN call, even when already logged in. As an install_
        // key, it survives all three clear methods.
        if (mode == LoginMode.MODE_LOGGED_IN) put("install_session_count", getSessionCount() + 1)
        put("session_login_mode", mode.type)
    }
    /**
     * Defaults to logged out, so the user reads as logged out once clearSessionData removes this
     * key.
     */
    fun getLoginMode() = prefs.getInt("session_login_mode", LoginMode.MODE_LOGGED_OUT.type)
    fun isUserLoggedIn() = getLoginMode() == LoginMode.MODE_LOGGED_IN.type
    fun getSessionCount() = prefs.getInt("install_session_count", 0)
    fun getAccessToken(): String? = prefs.getString("session_access_token", null)
    fun setAccessToken(token: String?) = put("session_access_token", token)
    fun getRefreshToken(): String? = prefs.getString("session_refresh_token", null)
    fun setRefreshToken(token: String?) = put("session_refresh_token", token)
    fun setTokenExpiryTime(time: Long) = put("session_token_expiry", time)
    /**
     * Passing null for either value removes that key.
     */
    fun storeCredentials(token: String?, email: String?) {
        put("session_credential_token", token)
        put("session_credential_email", email)
    }
    /**
     * An install_ key, so none of the clear methods resets it.
     */
    fun isDeviceTokenMigrated() = prefs.getBoolean("install_device_token_migrated", false)
    fun setDeviceTokenMigrated(migrated: Boolean) = put("install_device_token_migrated", migrated)
    fun isDeviceTokenSent() = prefs.getBoolean("session_device_token_sent", false)
    fun setDeviceTokenSent(sent: Boolean) = put("session_device_token_sent", sent)
    fun setDeviceToken(token: String?) = put("session_device_token", token)

    // User
    fun getUserId() = prefs.getInt("user_id", 0)
    fun setUserId(id: Int) = put("user_id", id)
    fun getUserName(): String? = prefs.getString("user_name", null)
    fun setUserName(name: String?) = put("user_name", name)
    fun getUserEmail(): String? = prefs.getString("user_email", null)
    fun setUserEmail(email: String?) = put("user_email", email)
    fun getUserMobile(): String? = prefs.getString("user_mobile", null)
    fun setUserMobile(mobile: String) = put("user_mobile", mobile)
    fun setUserImageUrl(url: String?) = put("user_image_url", url)
    fun setUserDob(dob: String?) = put("user_dob", dob)
    fun setUserBio(bio: String?) = put("user_bio", bio)
    /**
     * Returns 0 when unset; the presenter compares it with UserType values.
     */
    fun getUserType() = prefs.getInt("user_type", 0)
    fun setUserType(type: Int) = put("user_type", type)
    fun setSmsEnabled(enabled: Boolean) = put("user_sms", enabled)
    fun setEmailsEnabled(enabled: Boolean) = put("user_emails", enabled)
    fun setNotificationsEnabled(enabled: Boolean) = put("user_notifications", enabled)
    fun setPushEnabled(enabled: Boolean) = put("user_push", enabled)
    fun getTutorId() = prefs.getInt("user_tutor_id", 0)
    fun setTutorId(id: Int) = put("user_tutor_id", id)
    fun setPremiumExpiry(expiry: Long) = put("user_premium_expiry", expiry)
    fun getPremiumStatus(): String? = prefs.getString("user_premium_status", null)
    fun setPremiumStatus(status: String?) = put("user_premium_status", status)
    fun getPremiumType() = prefs.getInt("user_premium_type", 0)
    fun setPremiumType(type: Int) = put("user_premium_type", type)
    fun setUpgradeToProJson(json: String) = put("user_upgrade_pro", json)
    fun setStudentId(id: Int) = put("user_student_id", id)
    fun setParentsJson(json: String) = put("user_parents", json)
    fun setParentId(id: Int) = put("user_parent_id", id)
    fun getChildrenJson(): String? = prefs.getString("user_children", null)
    fun setChildrenJson(json: String) = put("user_children", json)
    /**
     * Returns -1 when no student is selected or after clearUserData.
     */
    fun getSelectedStudentId() = prefs.getInt("user_selected_student", -1)
    fun setSelectedStudentId(id: Int) = put("user_selected_student", id)
    /**
     * Reads the same stored value as getSelectedStudentId.
     */
    fun getLastUsedStudentId() = getSelectedStudentId()

    // App data
    fun getTaxRate() = prefs.getFloat("app_tax_rate", -1f)
    fun setTaxRate(rate: Float) = put("app_tax_rate", rate)
    /**
     * Returns -1 when unset or after clearAppData.
     */
    fun getCaretakerTutorId() = prefs.getInt("app_caretaker_tutor_id", -1)
    fun setCaretakerTutorId(id: Int) = put("app_caretaker_tutor_id", id)
    fun getOrgDetailsJson(): String? = prefs.getString("app_org_details", null)
    fun setOrgDetailsJson(json: String) = put("app_org_details", json)
    private fun orgDetails(): OrganizationDetails? = getOrgDetailsJson()?.let { gson.fromJson(it, OrganizationDetails::class.java) }
    /**
     * Returns -1 when no org details are stored.
     */
    fun getStoredOrgId() = orgDetails()?.orgId ?: -1
    fun getStoredOrgCode(): String? = orgDetails()?.orgCode
    /**
     * The == true comparison turns a missing details object or a missing list into false; the two
     * checks below work the same way.
     */
    fun hasFeature(featureKey: String?) = orgDetails()?.features?.contains(featureKey) == true
    fun isModuleEnabled(moduleKey: String?) = orgDetails()?.modules?.contains(moduleKey) == true
    fun hasPermission(permission: String?) = orgDetails()?.permissions?.contains(permission) == true
    /**
     * Needs a TypeToken because the generic list type is erased at runtime. Returns an empty list,
     * never null, when nothing is stored.
     */
    fun getHelpVideos(): ArrayList<HelpVideoData> = prefs.getString("app_help_videos", null)
        ?.let { gson.fromJson<ArrayList<HelpVideoData>>(it, object : TypeToken<ArrayList<HelpVideoData>>() {}.type) }
        ?: ArrayList()
    /**
     * A null list removes the key, so getHelpVideos then returns an empty list.
     */
    fun setHelpVideos(videos: ArrayList<HelpVideoData>?) = put("app_help_videos", videos?.let { gson.toJson(it) })
    fun setYoutubeKey(key: String?) = put("app_youtube_key", key)
    fun setContentStoreFeature(enabled: Boolean) = put("app_content_store", enabled)
    fun setStoreEnabled(enabled: Boolean) = put("app_store_enabled", enabled)
    fun setGroupStudyEnabled(enabled: Boolean) = put("app_group_study", enabled)
    fun setWatermarkActive(active: Boolean) = put("app_watermark", active)

    /**
     * Each clear touches only its own prefix in the main file. The install_ keys and the settings
     * file stay even after all three run, so the session count persists.
     */
    fun clearUserData() = clear("user_")
    fun clearSessionData() = clear("session_")
    fun clearAppData() = clear("app_")
}
