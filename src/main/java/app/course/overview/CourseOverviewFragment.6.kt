package app.course.overview

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.dialog.ConfirmDialogFragment
import app.common.download.DownloadManager
import app.utils.AnalyticsHelper
import app.utils.AppConstants
import app.utils.VideoUrlUtils
import app.videostore.home.course.coupons.CouponAdapter
import app.viewmodel.base.BaseFragment
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.liveClasses.LiveSession
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.PriceBreakupModel
import co.valmera.app.ui.common.jwplayer.JWPlayerActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.live.GoLiveActivity
import co.valmera.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.lynde.lfrnc.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CouponView, CouponAdapter.CouponViewContract, CouponsListAdapterContract.CouponsListListener, PriceDetailsContract.PriceDetailsListener {

    companion object Factory {
        fun newInstance(courseId: Int, showTag: Boolean): CourseOverviewFragment {
            val bundleArgs = Bundle()
            // Only the course id is written to the arguments, under PARAM_COURSE_ID.
            bundleArgs.putInt("PARAM_COURSE_ID", courseId)
            val overviewFragment: CourseOverviewFragment = CourseOverviewFragment()
            overviewFragment.arguments = bundleArgs
            return overviewFragment
        }
    }

    @Inject
    lateinit var presenter: MvpPresenter<CouponView>

    /**
     * While this is null, downloadContent starts no download and skips the -1 and 3 status checks.
     */
    private var appComponent: DownloadManager? = null
    private var couponAdapter: CouponsListAdapterContract? = null
    private var bottomSheet: BottomSheetDialog? = null
    var courseSelectionListener: CourseSelectionListener? = null
    private lateinit var titleView: TextView
    /**
     * This stays -1 until it is assigned. The value is sent to the players and to saveContent as
     * is.
     */
    var courseId = -1

    interface CourseOverviewListener {
        fun onOverviewLoaded(metaData: GetOverviewModel.MetaData?, overViewModel: GetOverviewModel.OverViewModel)
        fun onErrorShown(error: Int, errorMsg: String)
        fun onLoadingChanged(isLoading: Boolean)
        fun onCourseIdChanged(courseId: Long)
        fun getCourseId(): Long
        fun onChatClicked()
        fun onCouponsClicked()
        fun onCodeEntered(code: String?)
        fun clearCouponInput()
        fun onClose()
        fun hideCouponsList()
        fun hideKeyboard()
        fun onShareClicked()
        fun onRefresh()
        fun onHelpClicked()
        fun showMessage(message: String?)
    }

    fun showPriceBreakup(model: PriceBreakupModel) {
        val activity = activity!!
        bottomSheet = BottomSheetDialog(activity)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_pricing_breakup, null)

        view.findViewById<TextView>(R.id.tv_selling_price).text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.sellingPrice)
        view.findViewById<TextView>(R.id.tv_your_share).text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.yourShare)
        view.findViewById<TextView>(R.id.tv_owner_share).text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.ownerShare)

        // The row is hidden only for the exact string "0". Any other text, such as "0.00", is
        // shown with the rupee symbol.
        if (model.handlingCharges.equals("0", false)) {
            view.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_internet_handling_charges).text = String.format("%s %s/-", resources.getString(R.string.rupee_symbol), model.handlingCharges)
        }

        // Done dismisses whichever sheet bottomSheet currently holds, because each show method
        // replaces the reference.
        view.findViewById<TextView>(R.id.btn_done).setOnClickListener { bottomSheet?.dismiss() }
        bottomSheet?.setContentView(view)
    }

    fun showRecipientList(usernameList: List<String>, offlineDownloadList: List<String>) {
        // If the fragment is detached, the method returns without showing anything.
        val context = activity ?: return
        bottomSheet = BottomSheetDialog(context)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_recipient_list, null)
        val recipientListNew = view.findViewById<RecyclerView>(R.id.recycler_recipients)
        recipientListNew.layoutManager = LinearLayoutManager(context)
        recipientListNew.itemAnimator = DefaultItemAnimator()

        val recipientList = ArrayList<Any>()

        // A header appears only for a non-empty section, and the divider only when both sections
        // have entries. For example, 2 usernames and 1 offline entry give 7 rows: header, 2 rows,
        // divider, header, 1 row.
        if (usernameList.isNotEmpty()) {
            recipientList.add(SectionHeaderItem("Video Permission"))
        }
        for (username in usernameList) {
            recipientList.add(RecipientItem(username))
        }

        if (offlineDownloadList.isNotEmpty()) {
            if (recipientList.isNotEmpty()) {
                recipientList.add(DividerItem())
            }
            recipientList.add(SectionHeaderItem("Preview Course Feature"))
        }
        for (username in offlineDownloadList) {
            recipientList.add(RecipientItem(username))
        }

        val recipientAdapter = RecipientAdapter(recipientList)
        recipientListNew.adapter = recipientAdapter

        view.findViewById<TextView>(R.id.tv_done).setOnClickListener {
            bottomSheet?.dismiss()
        }

        bottomSheet?.setContentView(view)
        // When both lists are empty, the sheet is still shown, with an empty list.
        bottomSheet?.show()
    }

    override fun playContent(contentBaseModel: ContentBaseModel) {
        var isCountRestricted: Boolean
        val videoMaxCount = contentBaseModel.videoMaxCount
        // Both null and -1 mean no limit. For example, videoMaxCount 5 gives true, while -1 or
        // null gives false.
        isCountRestricted = if (videoMaxCount != null) {
            contentBaseModel.videoMaxCount != -1
        } else {
            false
        }
        var isDurationRestricted: Boolean
        // Same rule as the count flag: duration 600000 gives true, while -1 or null gives false.
        isDurationRestricted = if (contentBaseModel.videoMaxDuration != null) {
            contentBaseModel.videoMaxDuration != -1L
        } else {
            false
        }
        // Tutors log a tutor event and everyone else a student event. A student who clicks
        // therefore logs two events, counting the one below.
        if (presenter.isTutor()) {
            AnalyticsHelper.logEvent(context, "Video Clicked")
        } else {
            AnalyticsHelper.logStudentEvent(context, "Video Clicked")
        }

        if (presenter.isStudent()) {
            AnalyticsHelper.logStudentEvent(context, "Video play student")
        }
        // YouTube content returns here, so the count and duration restriction flags are never sent
        // for it.
        if (contentBaseModel.videoType.equals(AppConstants.VideoType.YOUTUBE.type, false)) {
            startActivity(Intent(context, PlayVideoActivity::class.java)
                    .putExtra("PARAM_SOURCE", "Course")
                    .putExtra("PARAM_SOURCE_ID", courseId.toString())
                    .putExtra("PARAM_IS_HIDE_SUGGESTION", true)
                    .putExtra("PARAM_VIDEO_ID", VideoUrlUtils.getVideoId(contentBaseModel.url)))
            return
        }
        if (contentBaseModel.videoType.equals(AppConstants.VideoType.EXO_HOSTED.type, false)) {
            val lastSeek = contentBaseModel.lastSeek
            val fullDuration = contentBaseModel.durationInMiliSecond
            // A video last stopped at its very end would reopen at the end, so it is reset to
            // start from 0.
            if (lastSeek != null && lastSeek == fullDuration) {
                contentBaseModel.lastSeek = 0
            }
            contentBaseModel.courseId = courseId
            // Both player paths use request code 71, so one result handler covers either player.
            startActivityForResult(OnlineExoPlayerActivity.createIntent(requireContext(), contentBaseModel, 1), 71)
            return
        }
        val intent = Intent(context, JWPlayerActivity::class.java)
                .putExtra("PARAM_KEY", contentBaseModel.vidKey)
                .putExtra("PARAM_TITLE", contentBaseModel.name)
                .putExtra("PARAM_DESC", contentBaseModel.description)
                .putExtra("PARAM_THUMBNAIL", contentBaseModel.thumbnailUrl)
                .putExtra("PARAM_WATERMARK_LOGO", contentBaseModel.watermarkUrl)
                .putExtra("PARAM_CONTENT_ID", contentBaseModel.id)
                .putExtra("PARAM_CONTENT_TYPE", contentBaseModel.type)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_IS_COUNT_RESTRICTED", isCountRestricted)
                .putExtra("PARAM_IS_DURATION_RESTRICTED", isDurationRestricted)
                .putExtra("PARAM_LAST_SEEK", contentBaseModel.lastSeek)
                .putExtra("PARAM_RESTRICT_DURATION", contentBaseModel.videoDurationAvailable)
                .putExtra("PARAM_SAMPLING_ENABLED", contentBaseModel.isSamplingEnabled == 1)
                .putExtra("PARAM_SAMPLING_DURATION", contentBaseModel.samplingDuration)
        // The url extra is added only when it is non-empty, so the player never receives a blank
        // url.
        if (!TextUtils.isEmpty(contentBaseModel.url)) {
            intent.putExtra("PARAM_URL", contentBaseModel.url)
        }
        startActivityForResult(intent, 71)
    }

    override fun onCourseSelected(position: Int, courseList: CourseListModel.CourseList) {
        courseSelectionListener?.onCourseSelected(position, courseList)
    }

    override fun downloadContent(contentBaseModel: ContentBaseModel, isRemove: Boolean) {
        // Must run while the fragment is attached: with a null activity this cast throws instead
        // of returning.
        val app = activity?.application as ValmeraApplication
        val downloadConfig = app.buildDownloadConfig(true)
        val id = contentBaseModel.id
        // Removal always asks for confirmation first; the cancel work happens in
        // CancelDownloadListener only after the user confirms.
        if (isRemove) {
            val confirmDialog = ConfirmDialogFragment.newInstance("NO", "YES", "Are you sure you want to cancel this offline download ?", null)
            confirmDialog.setConfirmListener(CancelDownloadListener(confirmDialog, id, this@CourseOverviewFragment, isRemove, contentBaseModel, downloadConfig))
            confirmDialog.show(childFragmentManager, "DD")
        } else if (appComponent != null && !appComponent!!.isDownloaded(Uri.parse(contentBaseModel.url)) && presenter.getDownloadStatus(id.toString() + "") == -1) {
            // Not downloaded and not tracked yet: register it and start downloading
            presenter.markDownloading(id.toString() + "")
            presenter.saveContent(contentBaseModel, courseId)
            appComponent!!.startDownload(childFragmentManager, contentBaseModel.name, Uri.parse(contentBaseModel.url), ".m3u8", downloadConfig, false)
        } else if (appComponent != null && appComponent!!.isDownloaded(Uri.parse(contentBaseModel.url)) && presenter.getDownloadStatus(id.toString() + "") == -1) {
            // Already downloaded but not tracked: only store it as finished
            contentBaseModel.status = 3
            presenter.saveContent(contentBaseModel, courseId)
        } else if (appComponent != null && !appComponent!!.isDownloaded(Uri.parse(contentBaseModel.url)) && presenter.getDownloadStatus(id.toString() + "") == 3) {
            // Tracked as finished but the file is gone: download it again
            presenter.markDownloading(id.toString() + "")
            presenter.saveContent(contentBaseModel, courseId)
            appComponent!!.startDownload(childFragmentManager, contentBaseModel.name, Uri.parse(contentBaseModel.url), ".m3u8", downloadConfig, false)
        } else if (presenter.getDownloadStatus(id.toString() + "") == 0) {
            presenter.saveContent(contentBaseModel, courseId)
            appComponent?.startDownload(childFragmentManager, contentBaseModel.name, Uri.parse(contentBaseModel.url), ".m3u8", downloadConfig, false)
        }
    }

    override fun startLiveSession(liveSession: LiveSession, isHost: Boolean) {
        val intent = Intent(requireContext(), GoLiveActivity::class.java)
        intent.putExtra("EXTRA_USER_ID", liveSession.uid)
        intent.putExtra("EXTRA_CHANNEL_NAME", liveSession.channelName)
        intent.putExtra("EXTRA_APP_ID", liveSession.appId)
        // The session's agoraId is sent as the RTC token and its chatId as the RTM token.
        intent.putExtra("EXTRA_RTC_TOKEN", liveSession.agoraId)
        intent.putExtra("EXTRA_RTM_TOKEN", liveSession.chatId)
        intent.putExtra("EXTRA_TITLE", liveSession.title)
        intent.putExtra("EXTRA_NAME", liveSession.tutorName)
        intent.putExtra("EXTRA_DURATION", liveSession.expectedDuration)
        intent.putExtra("EXTRA_LIVE_SESSION_ID", liveSession.liveSessionId)
        intent.putExtra("EXTRA_ENTITY_TYPE", liveSession.entityType)
        intent.putExtra("EXTRA_ENTITY_ID", liveSession.entityId)
        intent.putExtra("EXTRA_CAMERA_PROFILE_MOBILE", liveSession.cameraProfileMobile)
        intent.putExtra("EXTRA_LOW_QUALITY", liveSession.lowQuality)
        intent.putExtra("EXTRA_ORIENTATION_MODE", liveSession.orientationMode)
        intent.putExtra("EXTRA_IS_LIVE_PRO", liveSession.showVideo)
        startActivity(intent)
    }
}
