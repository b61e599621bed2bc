package app.course.overview

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.course.freecontent.CouponAdapter
import app.data.events.CourseEventsTracker
import app.data.events.tracking.TrackingHelper
import app.ui.content.ContentHelper
import app.utils.AnalyticsHelper
import app.utils.AppUtils
import app.utils.StringUtils
import app.utils.UxCamHelper
import app.utils.ViewUtils
import app.utils.constants.YesNo
import app.videostore.home.ValidationUtils
import app.viewmodel.base.BaseFragment
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.BatchDetailsModel
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.videostore.course.CourseFooterModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.ui.custom.ExpandableTextView
import co.lynde.lfrnc.R
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import javax.inject.Inject

/**
 * Course overview screen: binds a loaded overview to the views,
 * covering the course header, labels, resources, pricing and the bottom action buttons.
 */
class CourseOverviewFragment : BaseFragment(), CouponView, CouponAdapter.CouponViewContract,
    CouponsListAdapterContract.CouponsListListener, PriceDetailsContract.PriceDetailsListener {

    var listener: CourseOverviewListener? = null
    var freeContentAdapter: CouponAdapter? = null
    var courseLink: String? = null
    var overViewModel: GetOverviewModel.OverViewModel? = null
    var footerAdapter: CourseFooterAdapter? = null
    var isFirstLoad: Boolean = false

    @Inject
    lateinit var presenter: CourseOverviewPresenter<CouponView>

    @Inject
    lateinit var trackingHelper: TrackingHelper

    var textView: TextView? = null
    /**
     * Replaced on every load that has no payment summary.
     */
    var couponPriceAdapter: PriceBreakdownAdapter? = null
    var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    var bottomSheetView: View? = null
    var selectedState: GetOverviewModel.States? = null
    var contentHelper: ContentHelper? = null
    /**
     * Stays -1 until assigned, and that value is what the student overview click event logs.
     */
    var eventCourseId: Int = -1
    var canRefresh: Boolean = true

    /**
     * Rebinds every section of the screen from one loaded overview and can be called again on
     * refresh. Many branches only hide a view, or only set text when data exists, so a view
     * changed by an earlier call keeps that state when a later model lacks the field.
     */
    @SuppressLint("SetTextI18n")
    override fun showOverview(overViewModel: GetOverviewModel.OverViewModel?, savedSelectedState: GetOverviewModel.States) {
        findViewById<LinearLayout>(R.id.ll_data_present).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_no_connection).visibility = View.GONE

        this.overViewModel = overViewModel
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).stopShimmer()
        findViewById<ShimmerFrameLayout>(R.id.shimmer_view_container).visibility = View.GONE

        val dataModel = overViewModel?.overViewCourseModel
        val metaData = dataModel?.metadata
        // The metadata callback fires only when both the overview and its metadata are present.
        // The featured badge is left unchanged when metadata is missing.
        if (overViewModel != null) {
            metaData?.let {
                listener?.onMetaDataLoaded(it, overViewModel)
                findViewById<ImageView>(R.id.iv_featured_course).visibility = if (it.isFeatured == YesNo.YES.value) View.VISIBLE else View.GONE
            }
        }
        // Only students log the overview click. eventCourseId is -1 unless it has been set before
        // this call.
        if (presenter.isStudent()) {
            logEvent("Course Overview Click", eventCourseId, dataModel?.details?.name.toString())
        }

        // -1 when metadata is missing. Wherever ValidationUtils.isTrue(showSignUp) holds, taps on
        // state selection, read more, resources, view content, chat and buy are sent to
        // showSignUpDeeplink instead of their normal action.
        val showSignUp: Int = metaData?.showSignUp ?: -1

        val liveCard: BatchDetailsModel.LiveCard? = overViewModel?.overViewCourseModel?.liveCard
        showLiveStreamCard(liveCard)

        val zoomLiveCard: BatchDetailsModel.LiveCard? = overViewModel?.overViewCourseModel?.zoomLiveCard
        showLiveCard(zoomLiveCard)

        val likes: GetOverviewModel.Likes? = overViewModel?.overViewCourseModel?.likes

        // Likes show only when an icon URL is present and the value is neither empty nor "0". If
        // there is an icon but a null value, visibility is left unchanged.
        if (StringUtils.isTextNotEmpty(likes?.icon)) {
            likes?.value?.let { likesValue ->
                if (likesValue.isNotEmpty() && likesValue != "0") {
                    findViewById<ImageView>(R.id.iv_likes_icon).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_likes_value).visibility = View.VISIBLE

                    ViewUtils.loadImageWithDrawable(
                        findViewById(R.id.iv_likes_icon),
                        likes.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_placeholder)
                    )

                    findViewById<TextView>(R.id.tv_likes_value).text = likesValue
                } else {
                    findViewById<ImageView>(R.id.iv_likes_icon).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_likes_value).visibility = View.GONE
                }
            }
        } else {
            findViewById<ImageView>(R.id.iv_likes_icon).visibility = View.GONE
            findViewById<TextView>(R.id.tv_likes_value).visibility = View.GONE
        }

        // When there is no label, both the container and the text are hidden. When a label is
        // present the container's visibility is not touched, and only the text view is shown or
        // hidden by whether the label text is empty.
        if (dataModel?.label == null) {
            findViewById<LinearLayout>(R.id.llLabel).visibility = View.GONE
            findViewById<TextView>(R.id.tv_label_data).visibility = View.GONE
        } else {
            dataModel.label?.let {
                if (StringUtils.isTextNotEmpty(it.text)) {
                    findViewById<TextView>(R.id.tv_label_data).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_label_data).text = it.text
                    // txtColor and bgColor must be strings Color.parseColor accepts, such as
                    // #RRGGBB. An unparseable value throws out of showOverview because nothing
                    // here catches it.
                    if (it.txtColor.isNotEmpty()) {
                        findViewById<TextView>(R.id.tv_label_data).setTextColor(Color.parseColor(it.txtColor))
                    }
                    if (it.bgColor.isNotEmpty()) {
                        findViewById<TextView>(R.id.tv_label_data).setBackgroundColor(Color.parseColor(it.bgColor))
                    }
                } else {
                    findViewById<TextView>(R.id.tv_label_data).visibility = View.GONE
                }
            }
        }

        val samplingLabelModel =
            overViewModel?.overViewCourseModel?.samplingLabel
        // The sampling strip needs both a model and non-empty text. Its text colour is applied
        // only when txtColor is non-empty.
        if (samplingLabelModel != null && samplingLabelModel.text.isNotEmpty()) {
            findViewById<LinearLayout>(R.id.ll_sampling_info).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_sampling_label).text = samplingLabelModel.text
            if (samplingLabelModel.txtColor.isNotEmpty()) {
                findViewById<TextView>(R.id.tv_sampling_label)
                    .setTextColor(Color.parseColor(samplingLabelModel.txtColor))
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_sampling_info).visibility = View.GONE
        }

        val importInfo = overViewModel?.overViewCourseModel?.importInfo
        // A null importInfo leaves ll_import_info as it was. Only an empty text hides it.
        if (importInfo != null) {
            if (importInfo.text.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.ll_import_info).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_import_info).text = importInfo.text
            } else {
                findViewById<LinearLayout>(R.id.ll_import_info).visibility = View.GONE
            }
        }

        // Each category name is followed by its sub-category names, each with a trailing space, so
        // Maths with [Algebra, Geometry] gives "Maths Algebra Geometry ". A null list leaves
        // tv_cat_sub as it was, and an empty list hides it.
        val categoryList = overViewModel?.overViewCourseModel?.categories
        if (categoryList != null) {
            val strBuilder = StringBuilder()
            for (response in categoryList) {
                strBuilder.append("${response.name} ")
                val subCat: ArrayList<NameId>? = response.subCat
                if (subCat != null) {
                    for (nameId in subCat) {
                        strBuilder.append("${nameId.name} ")
                    }
                }
            }
            if (strBuilder.isNotEmpty()) {
                findViewById<TextView>(R.id.tv_cat_sub).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_cat_sub).text = strBuilder
            } else {
                findViewById<TextView>(R.id.tv_cat_sub).visibility = View.GONE
            }
        }

        // The null case is hidden again by the null-or-empty check further down, which also covers
        // an empty list.
        if (overViewModel?.overViewCourseModel?.states == null) {
            findViewById<LinearLayout>(R.id.ll_state_selection).visibility = View.GONE
        }

        val footerModels: ArrayList<CourseFooterModel>? = overViewModel?.overViewCourseModel?.cardData
        if (footerModels == null) {
            findViewById<RecyclerView>(R.id.rv_footer).visibility = View.GONE
        } else if (footerModels.size > 0) {
            // cardData is copied into a new list before it goes to the adapter, so the adapter
            // does not hold the model's own list instance. An empty list hides the footer, the
            // same as null.
            val footerList: ArrayList<CourseFooterModel> = arrayListOf()
            for (model1 in footerModels) {
                footerList.add(model1)
            }
            footerAdapter?.updateList(footerList)
            findViewById<RecyclerView>(R.id.rv_footer).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.rv_footer).visibility = View.GONE
        }

        if (!overViewModel?.overViewCourseModel?.states.isNullOrEmpty()) {
            findViewById<LinearLayout>(R.id.ll_state_selection).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_state_selection).setOnClickListener {
                if (ValidationUtils.isTrue(showSignUp)) {
                    showSignUpDeeplink(null)
                } else {
                    listener?.onStateSelectionClicked()
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_state_selection).visibility = View.GONE
        }
        // The state from the caller is stored even when its name is empty. The "Purchasing in"
        // label is updated only for a non-empty name.
        this.selectedState = savedSelectedState
        if (!TextUtils.isEmpty(savedSelectedState.name)) {
            findViewById<TextView>(R.id.tv_state_selected).text = "Purchasing in ${selectedState?.name}"
        }
        // Only made visible, never hidden here.
        if (overViewModel?.overViewCourseModel?.details?.isAvailableOnWeb == 1) {
            findViewById<LinearLayout>(R.id.ll_view_on_web).visibility = View.VISIBLE
        }

        ViewUtils.loadImage(findViewById(R.id.iv_course_cover),
            overViewModel?.overViewCourseModel?.details?.thumbnail, R.drawable.course_placeholder)

        // With a thumbnail the cover foreground is cleared. Without one, the course name is
        // written over the placeholder cover instead.
        if (!TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.thumbnail)) {
            findViewById<FrameLayout>(R.id.layout_iv_cover).foreground = null
        } else {
            findViewById<TextView>(R.id.tv_cover_course_name).text =
                overViewModel?.overViewCourseModel?.details?.name
        }

        findViewById<TextView>(R.id.tv_course_name).text = overViewModel?.overViewCourseModel?.details?.name
        listener?.onCourseNameLoaded(overViewModel?.overViewCourseModel?.details?.name)
        // An empty shareUrl hides both share buttons. courseLink and every listener in the else
        // branch, including the view-all-coupons one, are set only when a shareUrl exists.
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.shareUrl)) {
            findViewById<LinearLayout>(R.id.ll_whatsapp_btn).visibility = View.GONE
            findViewById<ImageView>(R.id.ll_share_course).visibility = View.GONE
        } else {
            courseLink = overViewModel?.overViewCourseModel?.details?.shareUrl
            findViewById<LinearLayout>(R.id.ll_whatsapp_btn).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_whatsapp_btn).setOnClickListener {

                if (presenter.isStudent()) AnalyticsHelper.logStudentEvent(
                    requireContext(), "Share course click student"
                )
                else if (presenter.isTutor()) AnalyticsHelper.logTutorEvent(
                    requireContext(), "Share course click tutor"
                )

                val props: HashMap<String, Any?> = HashMap()
                props["shareFrom"] = "WhatsApp Share"
                props["courseId"] = courseId
                props["courseName"] = overViewModel?.overViewCourseModel?.details?.name.toString()
                val courseStatus = getCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                // activity!! assumes the fragment is still attached when the share button is
                // tapped.
                CourseEventsTracker.trackCourseShared(activity!!, props)

                UxCamHelper.getInstance().shareCourseOnWhatsApp(isLive, overViewModel?.overViewCourseModel?.details?.name, overViewModel?.overViewCourseModel?.details?.shareUrl, requireContext())
            }

            findViewById<TextView>(R.id.tv_emblem_viewAllCoupons).setOnClickListener {
                // The sheet is expanded first and its peek height set to 0, so collapsing it hides
                // it completely instead of leaving a peeking strip.
                bottomSheetDialog?.show()
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetBehavior?.peekHeight = 0
            }

            findViewById<ImageView>(R.id.ll_share_course).setOnClickListener {
                if (presenter.isStudent()) AnalyticsHelper.logStudentEvent(
                    requireContext(), "Share course click student"
                )
                else if (presenter.isTutor()) AnalyticsHelper.logTutorEvent(
                    requireContext(), "Share course click tutor"
                )

                val props: HashMap<String, Any?> = HashMap()
                props["shareFrom"] = "Default Share"
                props["courseId"] = courseId
                props["courseName"] = overViewModel?.overViewCourseModel?.details?.name.toString()
                val courseStatus = getCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackCourseShared(activity!!, props)

                UxCamHelper.getInstance().shareCourse(overViewModel?.overViewCourseModel?.details?.shareUrl ?: "", requireContext())
            }
        }

        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.shareStatus)) {
            findViewById<TextView>(R.id.tv_share_status).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_share_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_share_status).text =
                overViewModel?.overViewCourseModel?.details?.shareStatus
        }

        // A non-empty courseExpiresAt replaces the duration. It is converted from the
        // date_format_Z_gmt pattern to the date_format_date_month_year pattern.
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.courseExpiresAt)) {
            findViewById<TextView>(R.id.tv_timings_label).text = "Duration: "
            findViewById<TextView>(R.id.tv_timings).text =
                overViewModel?.overViewCourseModel?.details?.duration
        } else {
            findViewById<TextView>(R.id.tv_timings_label).text = "Expires At: "
            findViewById<TextView>(R.id.tv_timings).text =
                StringUtils.formatDate(
                    overViewModel?.overViewCourseModel?.details?.courseExpiresAt,
                    getString(R.string.date_format_Z_gmt),
                    getString(R.string.date_format_date_month_year)
                )
        }
        findViewById<ExpandableTextView>(R.id.tv_course_desc).text =
            overViewModel?.overViewCourseModel?.details?.description
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.description)) {
            findViewById<ExpandableTextView>(R.id.tv_course_desc).visibility = View.GONE
            findViewById<TextView>(R.id.tv_read_more).visibility = View.GONE
        } else {
            findViewById<ExpandableTextView>(R.id.tv_course_desc).visibility = View.VISIBLE
            // "Read more" appears only when the text view has trimmed the description below its
            // full length.
            if (findViewById<ExpandableTextView>(R.id.tv_course_desc).trimLength <
                findViewById<ExpandableTextView>(R.id.tv_course_desc).originalLength
            ) {
                findViewById<TextView>(R.id.tv_read_more).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.tv_read_more).visibility = View.GONE
            }

            if (findViewById<ExpandableTextView>(R.id.tv_course_desc).isTrimmed()) {
                findViewById<TextView>(R.id.tv_read_more).text = "Read More"
            } else {
                findViewById<TextView>(R.id.tv_read_more).text = "Read Less"
            }

            findViewById<TextView>(R.id.tv_read_more).setOnClickListener {
                if (ValidationUtils.isTrue(showSignUp)) {
                    showSignUpDeeplink("Read More Click")
                } else {
                    // The label is flipped from the state before toggleTrim runs. A trimmed
                    // description is about to expand, so it becomes "Read Less".
                    if (findViewById<ExpandableTextView>(R.id.tv_course_desc).isTrimmed()) {
                        findViewById<TextView>(R.id.tv_read_more).text = "Read Less"
                    } else {
                        findViewById<TextView>(R.id.tv_read_more).text = "Read More"
                    }
                    findViewById<ExpandableTextView>(R.id.tv_course_desc).toggleTrim()
                }
            }
        }

        findViewById<LinearLayout>(R.id.ll_resources).setOnClickListener {
            if (!ValidationUtils.isTrue(showSignUp)) {
                listener?.openCourseContent()
            }
        }

        // In sign-up mode the content arrow is hidden and the resources tile click does nothing.
        // The view-content button sends the user to sign-up instead.
        if (ValidationUtils.isTrue(showSignUp)) {
            findViewById<TextView>(R.id.viewContentText).text = "Sign up to see course contents"
            findViewById<ImageView>(R.id.viewContentArrow).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.btn_view_content).setOnClickListener {
            if (ValidationUtils.isTrue(showSignUp)) {
                showSignUpDeeplink("Click on Sign Up to see course contents")
            } else {
                val props: HashMap<String, Any?> = HashMap()
                props["ACTION"] = "All Content Button Click"
                props["courseId"] = courseId.toString()
                props["courseName"] = overViewModel?.overViewCourseModel?.details?.name.toString()

                val courseStatus = getCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackCourseAction(requireContext(), props)
                listener?.openCourseContent()
            }
        }

        // Tiles are adjusted only when all three counts are non-null. If all are zero or all are
        // positive, every tile is shown. Otherwise only the zero ones are hidden, so videos=5,
        // files=0, tests=2 hides just the file tile. This branch never sets a tile back to
        // VISIBLE.
        if (overViewModel?.overViewCourseModel?.resources?.videos != null && overViewModel.overViewCourseModel?.resources?.files != null && overViewModel.overViewCourseModel?.resources?.tests != null) {
            // All three empty or all three present: show every resource tile
            if (overViewModel.overViewCourseModel?.resources?.videos!! == 0 && overViewModel.overViewCourseModel?.resources?.files!! == 0 && overViewModel.overViewCourseModel?.resources?.tests!! == 0 ||
                overViewModel.overViewCourseModel?.resources?.videos!! > 0 && overViewModel.overViewCourseModel?.resources?.files!! > 0 && overViewModel.overViewCourseModel?.resources?.tests!! > 0
            ) {
                findViewById<RelativeLayout>(R.id.video_layout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.file_layout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.test_layout).visibility = View.VISIBLE
            } else {
                if (overViewModel.overViewCourseModel?.resources?.videos == 0) {
                    findViewById<RelativeLayout>(R.id.video_layout).visibility = View.GONE
                }
                if (overViewModel.overViewCourseModel?.resources?.files == 0) {
                    findViewById<RelativeLayout>(R.id.file_layout).visibility = View.GONE
                }
                if (overViewModel.overViewCourseModel?.resources?.tests == 0) {
                    findViewById<RelativeLayout>(R.id.test_layout).visibility = View.GONE
                }
            }
        }
        findViewById<TextView>(R.id.tv_num_videos).text =
            String.format("%d\nVideos", overViewModel?.overViewCourseModel?.resources?.videos)
        findViewById<TextView>(R.id.tv_num_files).text =
            String.format("%d\nFiles", overViewModel?.overViewCourseModel?.resources?.files)
        findViewById<TextView>(R.id.tv_num_tests).text =
            String.format("%d\nTests", overViewModel?.overViewCourseModel?.resources?.tests)

        val videoRestrictionModel: GetOverviewModel.VideoRestrictionModel? =
            overViewModel?.overViewCourseModel?.videoRestrictionModel

        val samplingData: GetOverviewModel.SamplingData? = overViewModel?.overViewCourseModel?.samplingData

        // True when either source has something to show: a restriction model with a non-empty
        // restrictionTexts list and at least one of isWebVideoAllowed or isVideoRestricted true,
        // or sampling data with isEnabled and showHint true and a non-empty hintText. Either half
        // alone is enough to show the info icon.
        val ivInfoEnabled = !((!ValidationUtils.isTrue(videoRestrictionModel?.isWebVideoAllowed) &&
                    !ValidationUtils.isTrue(videoRestrictionModel?.isVideoRestricted)) ||
                    videoRestrictionModel == null ||
                videoRestrictionModel.restrictionTexts == null ||
                videoRestrictionModel.restrictionTexts.isEmpty()) ||
                (!(!ValidationUtils.isTrue(samplingData?.isEnabled) || !ValidationUtils.isTrue(samplingData?.showHint) ||
                samplingData?.hintText == null || samplingData.hintText!!.isEmpty()))

        findViewById<TextView>(R.id.iv_video_restriction).visibility = ValidationUtils.toVisibility(ivInfoEnabled)
        findViewById<TextView>(R.id.iv_video_restriction).setOnClickListener {
            // The listener is attached even when the icon is hidden, so it checks the same flag
            // again.
            if (!ivInfoEnabled) {
                return@setOnClickListener
            }

            val hintTexts = arrayListOf<String>()
            // The hint is added whenever sampling isEnabled, without checking showHint as the
            // visibility rule does.
            if (ValidationUtils.isTrue(samplingData?.isEnabled)) {
                samplingData?.hintText?.let { it1 -> hintTexts.add(it1) }
            }

            showRecipientList(videoRestrictionModel?.restrictionTexts ?: emptyList(), hintTexts)
        }

        if (overViewModel?.overViewCourseModel?.createdBy == null) {
            findViewById<LinearLayout>(R.id.ll_faculty_label).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_faculty).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_faculty_label).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_faculty).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_faculty_name).text =
                overViewModel.overViewCourseModel?.createdBy?.name
            findViewById<TextView>(R.id.tv_coaching_name).text =
                overViewModel.overViewCourseModel?.createdBy?.institute
            findViewById<TextView>(R.id.tv_faculty_mobile).text =
                overViewModel.overViewCourseModel?.createdBy?.phoneNumber
            findViewById<TextView>(R.id.tv_faculty_mobile).setOnClickListener {

                if (presenter.isTutor()) {
                    AnalyticsHelper.logTutorEvent(requireContext(), "Reseller call click")
                } else {
                    AnalyticsHelper.logStudentEvent(requireContext(), "Reseller call click")
                }

                AppUtils.dialPhoneNumber(
                    requireContext(),
                    overViewModel.overViewCourseModel?.createdBy?.phoneNumber
                )
            }
            // The size check repeats the non-empty check, which is also what makes the !! on
            // sharedPermissions below hold.
            if (!overViewModel.overViewCourseModel?.createdBy?.sharedPermissions.isNullOrEmpty()
                && overViewModel.overViewCourseModel?.createdBy?.sharedPermissions?.size!! >= 1
            ) {
                findViewById<TextView>(R.id.tv_view_permissions).visibility = View.VISIBLE

                metaData?.let {
                    if (it.canEditPermissions == 1) {
                        findViewById<TextView>(R.id.tv_view_permissions).text = "Edit Permissions"
                    } else {
                        findViewById<TextView>(R.id.tv_view_permissions).text = "View Permissions"
                    }
                }

                findViewById<TextView>(R.id.tv_view_permissions).setOnClickListener {
                    val props: HashMap<String, Any?> = HashMap()
                    props["courseId"] = courseId
                    props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()
                    val courseStatus = getCourseStatus()
                    if (courseStatus != null) {
                        props["courseStatus"] = courseStatus
                    }

                    CourseEventsTracker.trackViewPermissions(activity!!, props)

                    val actionProps: HashMap<String, Any?> = HashMap()
                    actionProps["ACTION"] = "View permissions click"
                    actionProps["courseId"] = courseId.toString()
                    actionProps["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()
                    val actionCourseStatus = getCourseStatus()
                    if (actionCourseStatus != null) {
                        actionProps["courseStatus"] = actionCourseStatus
                    }

                    CourseEventsTracker.trackCourseAction(requireContext(), actionProps)

                    // canEditPermissions decides both the screen title and the 1/0 flag passed to
                    // the permissions screen. A missing metadata counts as not editable.
                    val canEditPermissions = (metaData?.canEditPermissions ?: 0) == 1
                    activity?.let { ac ->
                        val intent = overViewModel.overViewCourseModel?.details?.name?.let { it1 ->
                            CourseResellPermissionsActivity.createIntent(
                                requireContext(),
                                courseId,
                                it1,
                                if (canEditPermissions) "Edit Permissions" else "View Permissions",
                                overViewModel.overViewCourseModel?.createdBy?.sharedPermissions!!,
                                if (canEditPermissions) 1 else 0
                            )
                        }
                        // Started from the host activity, so result code 12323 is delivered to the
                        // activity's onActivityResult, not to this fragment.
                        ac.startActivityForResult(intent, 12323)
                    }
                }
            } else {
                findViewById<TextView>(R.id.tv_view_permissions).visibility = View.GONE
            }
        }

        // There are three pricing layouts. isPreview NO gives purchase pricing. A preview that has
        // both resalePricing and isPriceDetails gives the reseller preview. Any other preview
        // falls to the last branch, which repeats purchase pricing without the T&C and
        // pricing-breakup click tracking and without toggling the handling-charges row.
        if (overViewModel?.overViewCourseModel?.priceDetails != null) {
            if (overViewModel.overViewCourseModel?.priceDetails?.isPreview == YesNo.NO.value) {
                findViewById<LinearLayout>(R.id.ll_un_purchased).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_price_preview).visibility = View.GONE

                val coursePrice = overViewModel.overViewCourseModel?.priceDetails?.coursePrice
                val discount = overViewModel.overViewCourseModel?.priceDetails?.discount
                val totalHandlingCharges = overViewModel.overViewCourseModel?.priceDetails?.handlingCharges

                // coursePrice and discount are formatted as they are, without the /100 used for
                // the final amount. A null value prints as "null" because Formatter renders a null
                // argument that way.
                findViewById<TextView>(R.id.tv_price).text =
                    String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)

                if (discount != null && discount > 0) {
                    findViewById<TextView>(R.id.tv_discount).text =
                        String.format("-%s%.2f", getString(R.string.rupee_symbol), discount)
                } else {
                    findViewById<LinearLayout>(R.id.ll_course_discount).visibility = View.GONE
                }

                if (totalHandlingCharges != null && totalHandlingCharges > 0) {
                    findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility =
                        View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility =
                        View.GONE
                }

                findViewById<TextView>(R.id.tv_internet_handling_charges).text =
                    String.format(
                        "%s%.2f",
                        getString(R.string.rupee_symbol),
                        totalHandlingCharges
                    )

                if (presenter.isStudent()) {
                    overViewModel.overViewCourseModel?.priceDetails?.let {
                        findViewById<TextView>(R.id.tv_final_price).text =
                            String.format("%s%.2f", getString(R.string.rupee_symbol), it.totalPayableAmount / 100f)
                    }
                } else {
                    overViewModel.overViewCourseModel?.priceDetails?.let {
                        // A totalAmount of -1 hides the whole price details block for non-students
                        // instead of printing a price.
                        if (it.totalAmount == -1L) {
                            findViewById<LinearLayout>(R.id.ll_price_details).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tv_final_price).text =
                                String.format(
                                    "%s%.2f",
                                    getString(R.string.rupee_symbol),
                                    it.totalAmount / 100f
                                )
                        }
                    }
                }

                if (TextUtils.isEmpty(overViewModel.overViewCourseModel?.details?.tncUrl)) {
                    findViewById<TextView>(R.id.tv_t_c).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_t_c).visibility = View.VISIBLE
                    try {
                        val text = getString(R.string.video_store_t_c)
                        val ss = SpannableString(text)
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                if (presenter.isTutor()) AnalyticsHelper.logTutorEvent(
                                    requireContext(), "T&C click store"
                                )
                                else AnalyticsHelper.logStudentEvent(
                                    requireContext(), "T&C click store"
                                )

                                val props: HashMap<String, Any?> = HashMap()
                                props["courseId"] = courseId
                                props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()
                                val courseStatus = getCourseStatus()
                                if (courseStatus != null) {
                                    props["courseStatus"] = courseStatus
                                }

                                CourseEventsTracker.trackTermsClick(activity!!, props)

                                AppUtils.openUrl(
                                    requireContext(),
                                    overViewModel.overViewCourseModel?.details?.tncUrl
                                )
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                            }
                        }
                        // The clickable span covers the fixed character range 40 to 59 of
                        // R.string.video_store_t_c. If that string is shorter than 59 characters,
                        // setSpan throws and the catch logs it before the text is assigned, so
                        // tv_t_c stays visible with whatever text it had.
                        ss.setSpan(clickableSpan, 40, 59, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.tv_t_c).text = ss
                        findViewById<TextView>(R.id.tv_t_c).movementMethod = LinkMovementMethod.getInstance()
                        findViewById<TextView>(R.id.tv_t_c).highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                    }
                }

                // priceBreakup takes precedence over resalePricing. Both share tv_resale_pricing
                // and pricingDialog, and only the label and the setup call differ.
                if (overViewModel.overViewCourseModel?.priceDetails?.priceBreakup != null) {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_resale_pricing).text = "Pricing Breakup"
                    setupPriceBreakup(overViewModel.overViewCourseModel?.priceDetails?.priceBreakup!!)
                    findViewById<TextView>(R.id.tv_resale_pricing).setOnClickListener {
                        val props: HashMap<String, Any?> = HashMap()
                        props["courseId"] = courseId
                        props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()

                        CourseEventsTracker.trackPricingBreakupClick(activity!!, props)
                        pricingDialog?.show()
                    }
                } else if (overViewModel.overViewCourseModel?.priceDetails?.resalePricing != null) {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_resale_pricing).text = "Resale Pricing"
                    setupResalePricing(overViewModel.overViewCourseModel?.priceDetails?.resalePricing!!)
                    findViewById<TextView>(R.id.tv_resale_pricing).setOnClickListener {
                        pricingDialog?.show()
                    }
                } else {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.GONE
                }
            } else if (overViewModel.overViewCourseModel?.priceDetails?.resalePricing != null &&
                overViewModel.overViewCourseModel?.priceDetails?.isPriceDetails != null
            ) {
                findViewById<LinearLayout>(R.id.ll_price_preview).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_un_purchased).visibility = View.GONE

                if (metaData != null && metaData.isPriceEditable == 1) {
                    findViewById<TextView>(R.id.tvResellerText).text = "Minimum course price you can sell this for"
                } else {
                    findViewById<TextView>(R.id.tvResellerText).text = "Course price for your students"
                }

                findViewById<TextView>(R.id.tv_min_course_value).text =
                    String.format(
                        "%s%s",
                        getString(R.string.rupee_symbol),
                        overViewModel.overViewCourseModel?.priceDetails?.resalePricing?.resellerMinimumPrice
                    )
                findViewById<TextView>(R.id.tv_percent_resale_share).text =
                    String.format("%s%%", overViewModel.overViewCourseModel?.priceDetails?.resalePricing?.resellerShare)

                if (!TextUtils.isEmpty(overViewModel.overViewCourseModel?.priceDetails?.resalePricing?.description)) {
                    findViewById<LinearLayout>(R.id.llDescription).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_description).text =
                        overViewModel.overViewCourseModel?.priceDetails?.resalePricing?.description
                } else {
                    findViewById<LinearLayout>(R.id.llDescription).visibility = View.GONE
                }

                if (!TextUtils.isEmpty(overViewModel.overViewCourseModel?.priceDetails?.tncUrl)) {
                    try {
                        val text = getString(R.string.t_c_generic_text)
                        val ss = SpannableString(text)
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                AppUtils.openUrl(
                                    requireContext(),
                                    overViewModel.overViewCourseModel?.priceDetails?.tncUrl
                                )
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                            }
                        }
                        // The span covers characters 30 to 50 of R.string.t_c_generic_text. A
                        // shorter string throws here, and the checkbox is then left without its
                        // preset checked state or link text.
                        ss.setSpan(clickableSpan, 30, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // The checkbox starts checked. "Add to my Course" in the tutor bottom
                        // button only calls addToMyCourses while it stays checked.
                        findViewById<CheckBox>(R.id.cb_resale_t_c).isChecked = true
                        findViewById<CheckBox>(R.id.cb_resale_t_c).text = ss
                        findViewById<CheckBox>(R.id.cb_resale_t_c).movementMethod = LinkMovementMethod.getInstance()
                        findViewById<CheckBox>(R.id.cb_resale_t_c).highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                    }
                }

                // The resale price row needs isPriceDetails YES and both coursePrice and discount
                // non-null. If either is missing, the row is hidden even when isPriceDetails says
                // YES.
                if (overViewModel.overViewCourseModel?.priceDetails?.isPriceDetails != YesNo.YES.value) {
                    findViewById<LinearLayout>(R.id.ll_resale_price).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_resale_price).visibility = View.VISIBLE
                    val coursePrice = overViewModel.overViewCourseModel?.priceDetails?.coursePrice
                    val discount = overViewModel.overViewCourseModel?.priceDetails?.discount
                    if (coursePrice != null && discount != null) {
                        findViewById<TextView>(R.id.tv_price_resale).text =
                            String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)
                        if (discount > 0) {
                            findViewById<TextView>(R.id.tv_discount_resale).text =
                                String.format("%s%.2f", getString(R.string.rupee_symbol), discount)
                        } else {
                            findViewById<LinearLayout>(R.id.ll_discount_resale).visibility = View.GONE
                        }
                    } else {
                        findViewById<LinearLayout>(R.id.ll_resale_price).visibility = View.GONE
                    }
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_un_purchased).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_price_preview).visibility = View.GONE

                val coursePrice = overViewModel.overViewCourseModel?.priceDetails?.coursePrice
                val discount = overViewModel.overViewCourseModel?.priceDetails?.discount
                val totalHandlingCharges = overViewModel.overViewCourseModel?.priceDetails?.handlingCharges

                findViewById<TextView>(R.id.tv_price).text =
                    String.format("%s%.2f", getString(R.string.rupee_symbol), coursePrice)

                if (discount != null && discount > 0) {
                    findViewById<TextView>(R.id.tv_discount).text =
                        String.format("-%s%.2f", getString(R.string.rupee_symbol), discount)
                } else {
                    findViewById<LinearLayout>(R.id.ll_course_discount).visibility = View.GONE
                }

                findViewById<TextView>(R.id.tv_internet_handling_charges).text =
                    String.format(
                        "%s%.2f",
                        getString(R.string.rupee_symbol),
                        totalHandlingCharges
                    )

                if (presenter.isStudent()) {
                    overViewModel.overViewCourseModel?.priceDetails?.let {
                        findViewById<TextView>(R.id.tv_final_price).text =
                            String.format("%s%.2f", getString(R.string.rupee_symbol), it.totalPayableAmount / 100f)
                    }
                } else {
                    overViewModel.overViewCourseModel?.priceDetails?.let {
                        if (it.totalAmount == -1L) {
                            findViewById<LinearLayout>(R.id.ll_price_details).visibility = View.GONE
                        } else {
                            findViewById<TextView>(R.id.tv_final_price).text =
                                String.format(
                                    "%s%.2f",
                                    getString(R.string.rupee_symbol),
                                    it.totalAmount / 100f
                                )
                        }
                    }
                }

                if (TextUtils.isEmpty(overViewModel.overViewCourseModel?.details?.tncUrl)) {
                    findViewById<TextView>(R.id.tv_t_c).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tv_t_c).visibility = View.VISIBLE
                    try {
                        val text = getString(R.string.video_store_t_c)
                        val ss = SpannableString(text)
                        val clickableSpan = object : ClickableSpan() {
                            override fun onClick(textView: View) {
                                if (presenter.isTutor()) AnalyticsHelper.logTutorEvent(
                                    requireContext(), "T&C click store"
                                )
                                else AnalyticsHelper.logStudentEvent(
                                    requireContext(), "T&C click store"
                                )

                                AppUtils.openUrl(
                                    requireContext(),
                                    overViewModel.overViewCourseModel?.details?.tncUrl
                                )
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = true
                                ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                            }
                        }
                        ss.setSpan(clickableSpan, 40, 59, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        findViewById<TextView>(R.id.tv_t_c).text = ss
                        findViewById<TextView>(R.id.tv_t_c).movementMethod = LinkMovementMethod.getInstance()
                        findViewById<TextView>(R.id.tv_t_c).highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        AppUtils.logException(e)
                    }
                }

                if (overViewModel.overViewCourseModel?.priceDetails?.priceBreakup != null) {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_resale_pricing).text = "Pricing Breakup"
                    setupPriceBreakup(overViewModel.overViewCourseModel?.priceDetails?.priceBreakup!!)
                    findViewById<TextView>(R.id.tv_resale_pricing).setOnClickListener {
                        pricingDialog?.show()
                    }
                } else if (overViewModel.overViewCourseModel?.priceDetails?.resalePricing != null) {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_resale_pricing).text = "Resale Pricing"
                    setupResalePricing(overViewModel.overViewCourseModel?.priceDetails?.resalePricing!!)
                    findViewById<TextView>(R.id.tv_resale_pricing).setOnClickListener {
                        pricingDialog?.show()
                    }
                } else {
                    findViewById<TextView>(R.id.tv_resale_pricing).visibility = View.GONE
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_un_purchased).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_price_preview).visibility = View.GONE
        }
        // A payment summary means the course was bought. The receipt block is shown and the coupon
        // section is skipped entirely.
        if (overViewModel?.overViewCourseModel?.paymentSummary != null) {
            findViewById<LinearLayout>(R.id.ll_payment_summary).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_amount_paid).text =
                "${getString(R.string.rupee_symbol)}${overViewModel.overViewCourseModel?.paymentSummary?.amount}"
            if (!TextUtils.isEmpty(overViewModel.overViewCourseModel?.paymentSummary?.receiptDate)) {
                findViewById<TextView>(R.id.tv_date_purchased).text =
                    StringUtils.formatDate(
                        overViewModel.overViewCourseModel?.paymentSummary?.receiptDate,
                        getString(R.string.date_format_Z_gmt),
                        getString(R.string.date_format_date_month_year)
                    )
            }
            findViewById<LinearLayout>(R.id.ll_download_receipt).setOnClickListener {
                val props: HashMap<String, Any?> = HashMap()
                props["courseId"] = courseId
                props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()

                val courseStatus = getCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackReceiptDownload(activity!!, props)
                downloadReceipt(overViewModel.overViewCourseModel?.paymentSummary?.receiptUrl)
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_payment_summary).visibility = View.GONE

            // Without a payment summary the coupon section is rebuilt on every call. A fresh
            // PriceBreakdownAdapter with an empty list replaces the previous one, and the coupon
            // sheet opens immediately when sign-up is required.
            val rvPriceDetails: RecyclerView = findViewById(R.id.rvPriceDetails)
            rvPriceDetails.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

            val priceDetailsList = arrayListOf<CouponPriceDetail>()
            couponPriceAdapter = PriceBreakdownAdapter(priceDetailsList)
            findViewById<RecyclerView>(R.id.rvPriceDetails).adapter = couponPriceAdapter

            if (ValidationUtils.isTrue(showSignUp)) {
                showCouponSheet()
            }
            setupCouponSection()
        }

        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.alert)) {
            findViewById<LinearLayout>(R.id.ll_alert).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_alert).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_alert).text = overViewModel?.overViewCourseModel?.alert
        }
        if (overViewModel?.overViewCourseModel?.chatUser == null) {
            findViewById<LinearLayout>(R.id.ll_chat).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_chat).visibility = View.VISIBLE
            val model2 = overViewModel.overViewCourseModel?.chatUser
            findViewById<LinearLayout>(R.id.ll_chat).setOnClickListener {
                if (ValidationUtils.isTrue(showSignUp)) {
                    showSignUpDeeplink("Talk to tutor")
                } else {
                    val props: HashMap<String, Any?> = HashMap()
                    props["ACTION"] = "Talk to tutor"
                    props["courseId"] = courseId.toString()
                    props["courseName"] = overViewModel.overViewCourseModel?.details?.name.toString()
                    val courseStatus = getCourseStatus()
                    if (courseStatus != null) {
                        props["courseStatus"] = courseStatus
                    }

                    CourseEventsTracker.trackCourseAction(requireContext(), props)

                    // Chat opens only when both WRITE_EXTERNAL_STORAGE and CAMERA are granted.
                    // Otherwise the permissions are requested with request code 1 and the chat is
                    // not opened on this tap.
                    if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && checkPermission(
                            Manifest.permission.CAMERA
                        )
                    ) {
                        val participant = DbParticipant()
                        participant.name = model2!!.name
                        participant.userId = model2.id
                        participant.imageUrl = model2.imageUrl
                        startActivity(
                            Intent(requireContext(), ChatWindowActivity::class.java)
                                .putExtra("Participant_Parcel", participant)
                                .putExtra("CONVERSATION_SOURCE", 3)
                                .putExtra("CONVERSATION_SOURCE_ID", courseId)
                        )
                    } else {
                        val cs = presenter.getPermissionRequests(
                            arrayOf(
                                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                        )
                        requestPermissions(1, *cs)
                    }
                }
            }
        }

        val isPurchased = metaData?.isPurchased == YesNo.YES.value
        // isFirstLoad mirrors the purchase state of the latest model and is false when metadata is
        // missing.
        isFirstLoad = isPurchased

        val freeContent = overViewModel?.overViewCourseModel?.freeContent
        if (freeContent != null && freeContent.size > 0) {
            val limitedFreeContent = ArrayList<Any>()

            val hasMoreItems = freeContent.size > 3

            // Only the first three items are previewed. hasMoreItems tells the click listener
            // whether more exist beyond them, so five items show three with hasMoreItems true.
            if (hasMoreItems) {
                // Only the first three items are previewed
                for (i in 0..2) {
                    limitedFreeContent.add(freeContent[i])
                }
            } else {
                limitedFreeContent.addAll(freeContent)
            }

            // The adapter is recreated on each load with the current purchase flag, tutor flag and
            // metadata id, where a missing id becomes 0.
            freeContentAdapter = CouponAdapter(
                requireContext(),
                limitedFreeContent,
                this@CourseOverviewFragment,
                metaData?.isPurchased == YesNo.YES.value,
                presenter.isTutor(),
                metaData?.id ?: 0
            ).apply { setContentHelper(contentHelper) }

            findViewById<RecyclerView>(R.id.rvFreeContent).layoutManager = LinearLayoutManager(requireContext())
            findViewById<RecyclerView>(R.id.rvFreeContent).adapter = freeContentAdapter

            findViewById<LinearLayout>(R.id.llFreeContentContainer).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.llFreeContentContainer)
                .setOnClickListener(FreeContentClickListener(hasMoreItems, this, overViewModel))
        }

        // For tutors the bottom button is chosen in priority order. Reseller price not set gives
        // "Set Selling Price", then an unpublished course gives "Publish Course", then a preview
        // gives "Add to my Course". Only when none apply is the footer action row shown instead.
        if (presenter.isTutor()) {
            findViewById<TextView>(R.id.tv_label_amount_payable).text = "Student pay"
            if (metaData != null && metaData.isResellerUpdated == 0) {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.GONE
                findViewById<Button>(R.id.btn_bottom).text = "Set Selling Price"
                findViewById<Button>(R.id.btn_bottom).setOnClickListener {
                    listener?.onSetSellingPriceClicked()
                }
            } else if (metaData != null && metaData.isPublished == 0) {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.GONE
                findViewById<Button>(R.id.btn_bottom).text = "Publish Course"
                findViewById<Button>(R.id.btn_bottom).setOnClickListener {
                    // Publishing is offered to every tutor, but only canPublishCourse == 1 reaches
                    // the listener. Everyone else gets a toast.
                    if (metaData.canPublishCourse == 1) {
                        listener?.onPublishCourseClicked()
                    } else {
                        showToast("Only the owner can publish this Course")
                    }
                }
            } else if (overViewModel?.overViewCourseModel?.priceDetails?.isPreview == YesNo.YES.value) {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.GONE
                findViewById<Button>(R.id.btn_bottom).text = "Add to my Course"
                findViewById<Button>(R.id.btn_bottom).setOnClickListener {
                    val props: HashMap<String, Any?> = HashMap()
                    props["ACTION"] = "Add to my course click"
                    props["courseId"] = courseId.toString()
                    props["courseName"] =
                        overViewModel.overViewCourseModel?.details?.name.toString()
                    val courseStatus = getCourseStatus()
                    if (courseStatus != null) {
                        props["courseStatus"] = courseStatus
                    }

                    CourseEventsTracker.trackCourseAction(requireContext(), props)

                    if (findViewById<CheckBox>(R.id.cb_resale_t_c).isChecked) {
                        presenter.addToMyCourses(courseId)
                    } else {
                        showToast("Agree to T&C please...")
                    }
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.VISIBLE
            }
            // Tutors never see the header actions. Students always see them and never see the
            // footer actions.
            findViewById<LinearLayout>(R.id.llHeaderActionContainer).visibility = View.GONE

            findViewById<LinearLayout>(R.id.llRecommendCourse).setOnClickListener {
                val props: HashMap<String, Any?> = HashMap()
                props["ACTION"] = "Courses Recommend Click"
                props["courseId"] = courseId.toString()
                props["courseName"] =
                    overViewModel?.overViewCourseModel?.details?.name.toString()
                val courseStatus = getCourseStatus()
                if (courseStatus != null) {
                    props["courseStatus"] = courseStatus
                }

                CourseEventsTracker.trackCourseAction(requireContext(), props)

                // A missing metadata id is passed as -1 and a missing course name as an empty
                // string.
                startActivity(
                    RecommendCourseActivity.createIntent(
                        requireContext(),
                        metaData?.id ?: -1,
                        overViewModel?.overViewCourseModel?.details?.name ?: "",
                        metaData?.recommendTitle,
                        metaData?.recommendMessage
                    )
                )
            }
        } else {
            findViewById<TextView>(R.id.tv_label_amount_payable).text = "You pay"
            findViewById<LinearLayout>(R.id.llFooterActionContainer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llHeaderActionContainer).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.ll_whatsapp_btn_header).setOnClickListener {
                shareOnWhatsApp(overViewModel?.overViewCourseModel?.details?.name.toString())
            }

            // An isLiked of -1 leaves the like button unconfigured and without a click listener. 1
            // means liked and offers "Unlike Course".
            if (metaData != null && metaData.isLiked != -1) {
                if (metaData.isLiked == 1) {
                    findViewById<TextView>(R.id.tvLikeCourse).text = "Unlike Course"
                    findViewById<TextView>(R.id.tvLikeCourse).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
                    findViewById<LinearLayout>(R.id.llLikeCourse).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r5)
                } else {
                    findViewById<TextView>(R.id.tvLikeCourse).text = "Like Course"
                    findViewById<TextView>(R.id.tvLikeCourse).setTextColor(ContextCompat.getColor(requireContext(), R.color.green_wp))
                    findViewById<LinearLayout>(R.id.llLikeCourse).setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_green_r5)
                }
                findViewById<LinearLayout>(R.id.llLikeCourse)
                    .setOnClickListener(LikeClickListener(metaData, this, showSignUp, overViewModel))
            }
            // Students get a bottom button only for a preview priced above zero. A free preview,
            // or a purchased course, hides it.
            if (overViewModel?.overViewCourseModel?.priceDetails != null &&
                overViewModel.overViewCourseModel?.priceDetails?.isPreview == YesNo.YES.value
            ) {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.VISIBLE
                if (overViewModel.overViewCourseModel?.priceDetails!!.totalPayableAmount > 0) {
                    val totalPayableAmount = overViewModel.overViewCourseModel?.priceDetails!!.totalPayableAmount
                    // listener!! throws if no listener is attached when a paid preview is shown,
                    // and again when buy is tapped.
                    listener!!.onPayableAmountLoaded(totalPayableAmount)
                    val recommendedCourseAvailable = metaData?.isRecommendedCourseAvailable ?: 0
                    listener!!.setRecommendedCourseAvailable(recommendedCourseAvailable == YesNo.YES.value)
                    findViewById<Button>(R.id.btn_bottom).setOnClickListener {
                        if (ValidationUtils.isTrue(showSignUp)) {
                            showSignUpDeeplink("Buy Course")
                        } else {
                            listener!!.onBuyCourseClicked()
                        }
                    }
                } else {
                    findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.GONE
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_bottom_btn).visibility = View.GONE
            }
        }
    }

    /**
     * Callbacks to the host screen for overview events, navigation and purchase actions. Several
     * are invoked with !! while a paid preview is displayed, so a listener must be set before
     * then.
     */
    interface CourseOverviewListener {
        fun onCourseNameLoaded(name: String?)

        fun onRefreshRequested()

        fun onBuyCourseClicked()

        fun onSetSellingPriceClicked()

        fun onPayableAmountLoaded(amount: Long)

        fun showMessage(str: String?)

        fun onStateSelectionClicked()

        fun onBackRequested()

        fun setRecommendedCourseAvailable(isBuyClicked: Boolean)

        fun onLoginRequested()

        fun getSelectedAmount(): Long

        fun onCloseRequested()

        fun openCourseContent()

        fun onCourseUpdated(courseId: Int, status: String?)

        fun onMetaDataLoaded(mData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel)

        fun onPublishCourseClicked()
    }

    /**
     * Builds the fragment with the course id stored under PARAM_COURSE_ID in its arguments.
     */
    companion object Factory {
        const val PARAM_COURSE_ID = "PARAM_COURSE_ID"

        fun newInstance(id: Int, isLive: Boolean): CourseOverviewFragment {
            val args = Bundle().apply {
                putInt(PARAM_COURSE_ID, id)
            }

            return CourseOverviewFragment().apply {
                arguments = args
            }
        }
    }
}
