package app.data.network

import co.valmera.app.data.model.base.AuthTokenModel
import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.data.model.chatV2.filters.ChatFilters
import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.login_signup_otp.OrgDetailsResponse
import co.valmera.app.data.model.login_signup_otp.SignInResponse
import co.valmera.app.data.model.payments.ezcredit.CreateLeadResponse
import co.valmera.app.data.model.payments.settings.FeeSettingsModel
import co.valmera.app.data.model.util.BlockedPackagesResponseModel
import co.valmera.app.data.model.videostore.overview.CouponsModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.CourseLikeModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.storetabs.CourseModel
import co.valmera.app.data.model.videostore.storetabs.TabModel
import com.google.gson.JsonObject
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The server's endpoints; every call that needs a session sends "Authorization: Bearer <token>". */
interface ApiService {

    /**
     * Sends no Authorization header, because this call is how a token is first obtained.
     */
    @POST("auth/signin")
    fun signIn(@Body body: JsonObject): Single<SignInResponse>

    /**
     * Like signIn, this call sends no Authorization header.
     */
    @POST("auth/token/refresh")
    fun refreshAuthToken(@Body body: JsonObject): Single<AuthTokenModel>

    /**
     * auth is nullable, and Retrofit leaves a null header out of the request. Each Single emits
     * one response or an error, and a non-2xx status arrives as an error rather than a value.
     */
    @POST("devices")
    fun registerDeviceToken(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BaseResponseModel>

    /**
     * A null caretakerTutorId leaves the query parameter out of the url.
     */
    @GET("fees/settings")
    fun getFeeSettings(@Header("Authorization") auth: String?, @Query("caretakerTutorId") caretakerTutorId: Int?): Single<FeeSettingsModel>

    @GET("org/details")
    fun getOrgDetails(@Header("Authorization") auth: String?): Single<OrgDetailsResponse>

    @POST("payments/leads")
    fun createLead(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<CreateLeadResponse>

    @GET("util/blocked-packages")
    fun getBlockedPackages(@Header("Authorization") auth: String?): Single<BlockedPackagesResponseModel>

    /**
     * page and pageSize are always sent. A null query or sortKey is left out of the url rather
     * than sent empty.
     */
    @GET("batches")
    fun getBatches(
        @Header("Authorization") auth: String?, @Query("page") page: Int, @Query("pageSize") pageSize: Int,
        @Query("query") query: String?, @Query("sortKey") sortKey: String?
    ): Single<BatchesListingModel.TotalBatchesNew>

    @POST("batches")
    fun createBatch(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<BatchesListingModel.BatchNew>

    /**
     * The response is a bare JSON array, read into an ArrayList.
     */
    @GET("store/tabs")
    fun getStoreTabs(@Header("Authorization") auth: String?): Single<ArrayList<TabModel>>

    /**
     * A null tab or search is left out of the url, not sent as an empty value.
     */
    @GET("store/courses")
    fun getStoreCourses(@Header("Authorization") auth: String?, @Query("tab") tab: String?, @Query("search") search: String?): Single<ArrayList<CourseModel>>

    /** {"surveyHash": the store survey's collector hash, blank when there is none} */
    @GET("store/survey")
    fun getSurveyHash(@Header("Authorization") auth: String?): Single<JsonObject>

    @GET("chat/filters")
    fun getChatFilters(@Header("Authorization") auth: String?): Single<ChatFilters>

    /** Ids are comma-separated; an empty list does not filter. */
    @GET("chat/recipients")
    fun getChatRecipients(
        @Header("Authorization") auth: String?, @Query("types") types: String, @Query("batches") batches: String,
        @Query("courses") courses: String, @Query("specialFilters") specialFilters: String
    ): Single<List<UserBaseModel>>

    /**
     * Retrofit fills {id} from courseId.
     */
    @GET("courses/{id}/overview")
    fun getCourseOverview(@Header("Authorization") auth: String?, @Path("id") courseId: Int): Single<GetOverviewModel.OverViewModel>

    @POST("courses/{id}/like")
    fun toggleCourseLike(@Header("Authorization") auth: String?, @Path("id") courseId: Int): Single<CourseLikeModel>

    /** A page of the student's coupons for the course, each with its price rows; the list ends at an empty page. */
    @GET("courses/{id}/coupons")
    fun getCoupons(@Header("Authorization") auth: String?, @Path("id") courseId: Int, @Query("page") page: Int): Single<CourseCouponsModel>

    /** The coupon applied to the course (or the one offered), the price rows and the buy button. */
    @GET("courses/{id}/coupon")
    fun getCourseCoupon(@Header("Authorization") auth: String?, @Path("id") courseId: Int): Single<CourseCouponsModel>

    /** {"code", "redeemId"}; answers the coupon applied with its type. */
    @POST("courses/{id}/coupon")
    fun applyCoupon(@Header("Authorization") auth: String?, @Path("id") courseId: Int, @Body body: JsonObject): Single<CouponsModel.Coupon>

    /** Answers the coupon taken off, without a code when none was applied. */
    @DELETE("courses/{id}/coupon")
    fun removeCoupon(@Header("Authorization") auth: String?, @Path("id") courseId: Int): Single<CouponsModel.Coupon>

    /** {"code", "redeemId"}; answers the coupon redeemed. */
    @POST("coupons/redeem")
    fun redeemCoupon(@Header("Authorization") auth: String?, @Body body: JsonObject): Single<CouponsModel>

    /**
     * The answer stays raw JSON; no model is bound to it, and the same goes for the calls below.
     */
    @POST("courses/{id}/resell")
    fun addToMyCourses(@Header("Authorization") auth: String?, @Path("id") courseId: Int): Single<JsonObject>

    /** {"price": paise} */
    @POST("courses/{id}/selling-price")
    fun setSellingPrice(@Header("Authorization") auth: String?, @Path("id") courseId: Int, @Body body: JsonObject): Single<JsonObject>

    @POST("courses/{id}/publish")
    fun publishCourse(@Header("Authorization") auth: String?, @Path("id") courseId: Int): Single<JsonObject>

    /** Joins the course's live class, or starts it for the course's tutor. */
    @POST("courses/{id}/live")
    fun joinLiveSession(@Header("Authorization") auth: String?, @Path("id") courseId: Int): Single<LiveSession>

    /** A file of the server (a hosted video's playlist, a payment receipt) by its url, relative to the server's. */
    @GET
    fun downloadFile(@Header("Authorization") auth: String?, @Url url: String): Single<ResponseBody>
}
