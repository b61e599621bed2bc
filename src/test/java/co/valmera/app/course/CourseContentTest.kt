/*
 * Runs student and tutor journeys through the course detail screen's content cards: live and
 * linked classes, free content rows, downloads, tests, the payment receipt and chat. Each open
 * clears the app's preferences before signing in through CourseOverviewTest's helpers, so no state
 * carries over from one user to the next within a test. Started screens are read from the
 * application shadow as short class names plus the extras asked for, and each read consumes one
 * intent. Time-based card states are driven by moving the main looper clock forward. Permission
 * prompts are answered by calling onRequestPermissionsResult directly.
 */
package co.valmera.app.course

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.lynde.lfrnc.R
import co.valmera.app.StubServerRule
import co.valmera.app.data.model.chat.DbParticipant
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.valmera.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Live classes, free content, downloads, the receipt and chat on the course screen (jobs J6-J9). */
@RunWith(RobolectricTestRunner::class)
class CourseContentTest {
    @get:Rule
    val server = StubServerRule("student")

    private val app = RuntimeEnvironment.getApplication()
    private val course = CourseOverviewTest()

    /** Signs in afresh as [user] and opens the course. */
    private fun open(user: String, courseId: Int) = course.run {
        // Clearing valmera_prefs drops whatever the previous open stored there, so the next signIn
        // starts from empty preferences.
        app.getSharedPreferences("valmera_prefs", 0).edit().clear().commit()
        signIn(user)
        open(courseId)
    }

    /** The last screen started: its name, then the extras asked for. */
    @Suppress("DEPRECATION")
    private fun started(vararg keys: String): List<Any?> = shadowOf(app).nextStartedActivity.let { intent ->
        listOf(intent.component!!.shortClassName.substringAfterLast('.')) + keys.map { intent.extras!!.get(it) }
    }
    /**
     * This only peeks, so a wait can watch for a screen and started() can still read that screen
     * afterward.
     */
    private fun lastStarted() = shadowOf(app).peekNextStartedActivity()?.component?.shortClassName?.substringAfterLast('.')
    /**
     * idleFor moves the paused main looper's clock forward and runs each task due in that span.
     * This is how time moves for the live card.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int = this.id) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.click(id: Int = View.NO_ID) = (if (id == View.NO_ID) this else findViewById(id)).performClick()
    private fun OnlineBatchDetailActivity.card(id: Int) = findViewById<View>(id)
    /**
     * Laying out on 1000 by 1000 binds holders for the rows. Without it the holder lookup is null
     * and the !! throws.
     */
    private fun OnlineBatchDetailActivity.row(i: Int) = findViewById<RecyclerView>(R.id.rvFreeContent)
        .apply { measure(0, 0); layout(0, 0, 1000, 1000) }.findViewHolderForAdapterPosition(i)!!.itemView

    /** Answers the permissions the screen asked for as the user does; returns them. */
    private fun OnlineBatchDetailActivity.answerPermissions(grant: Boolean): List<String> {
        val request = shadowOf(this).lastRequestedPermission
        // Granting on the application before the callback makes later permission checks pass. On
        // denial nothing is granted, and only the result array reports it.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same answer.
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        return request.requestedPermissions.toList()
    }

    @Test
    fun j6BuyerJoinsTheLiveClassAndTheZoomClass() {
        val activity = open("student", 1004)
        val live = activity.card(R.id.ll_live_stream)
        idle(1) // the class started ten minutes ago
        assertEquals("JOIN NOW Click on Join Now to join the Live class 45 minutes",
            "${live.text(R.id.tv_go_live)} ${live.text(R.id.tv_live_text)} ${live.text(R.id.tv_bottom_text)}")
        live.click(R.id.tv_go_live)
        waitFor("live session") { lastStarted() == "GoLiveActivity" }
        // The channel name joins course 1004 and session 8102 as course-1004-8102, and the same
        // two numbers also appear as separate extras.
        assertEquals(listOf("GoLiveActivity", "course-1004-8102", 8102, 1004, 201, "Maria D'Souza", 45, false),
            started("EXTRA_CHANNEL_NAME", "EXTRA_LIVE_SESSION_ID", "EXTRA_ENTITY_ID", "EXTRA_USER_ID", "EXTRA_NAME", "EXTRA_DURATION", "EXTRA_IS_LIVE_PRO"))
        activity.card(R.id.ll_zoom_live).click(R.id.tv_go_live)
        // This card starts DeeplinkActivity with screen ZOOM_CLASS and passes its number as
        // PARAM_ONE.
        assertEquals(listOf("DeeplinkActivity", "ZOOM_CLASS", "84512345678"), started("PARAM_SCREEN", "PARAM_ONE"))
    }

    @Test
    fun liveCardRightsScheduledSwitchAndEligibilitySheet() {
        val owner = open("tutor", 1001)
        val live = owner.card(R.id.ll_live_stream)
        // As owner of 1001, the tutor sees the card's menu and right-hand actions; the buyer of
        // 1004 below does not.
        assertTrue(live.shown(R.id.iv_dots) && live.shown(R.id.ll_right_action) && live.text(R.id.tv_label) == "LIVE")
        // At 29 minutes the class is still upcoming. Two more minutes pass its 30-minute start, so
        // the button turns to GO LIVE.
        idle(29 * 60_000L)
        assertEquals("UPCOMING", live.text(R.id.tv_go_live))
        idle(2 * 60_000L) // the class starts 30 minutes after the server
        assertEquals("GO LIVE", live.text(R.id.tv_go_live))
        live.click(R.id.tv_go_live)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // With 45 minutes left and 60 needed, going live opens the eligibility sheet. Its purchase
        // button starts SmsRechargeActivity with live set to true.
        assertEquals("You have 45 live minutes left and this class needs 60. Recharge to go live.", sheet.text(R.id.description_tv))
        sheet.click(R.id.btn_purchase)
        assertEquals(listOf("SmsRechargeActivity", true), started("live"))

        val buyer = open("student", 1004).card(R.id.ll_live_stream)
        assertTrue(!buyer.shown(R.id.iv_dots) && !buyer.shown(R.id.ll_right_action))
        // On course 1005 the same button opens a sheet telling the student to buy the course, and
        // that sheet's button only closes it. Course 1003 shows no live card at all.
        open("student", 1005).card(R.id.ll_live_stream).click(R.id.tv_go_live)
        val info = ShadowDialog.getLatestDialog()
        assertEquals("Buy this course to join its live classes OK", info.window!!.decorView.run { text(R.id.description_tv) + " " + text(R.id.btn_purchase) })
        info.window!!.decorView.click(R.id.btn_purchase)
        assertTrue(!info.isShowing && lastStarted() != "SmsRechargeActivity")
        assertTrue(!open("student", 1003).card(R.id.ll_live_stream).shown())
    }

    @Test
    fun j7FreeContentPlaysOpensAndDownloads() {
        val activity = open("student", 1006)
        // Course 1006 has three free rows, opened in turn below: hosted content, a video by id and
        // a PDF.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.rvFreeContent).adapter!!.itemCount)
        activity.row(0).click()
        val hosted = started("PARAM_CONTENT_MODEL")[1] as ContentBaseModel
        assertEquals(listOf<Any?>(7101, 0L, 1006), listOf(hosted.id, hosted.lastSeek, hosted.courseId)) // seen to the end: from 0
        activity.row(1).click()
        assertEquals(listOf("PlayVideoActivity", "py000002"), started("PARAM_VIDEO_ID"))
        activity.row(2).click()
        assertEquals(listOf("PdfViewerActivity", "files/python-cheatsheet.pdf"), started("PARAM_DOC_URL"))
        activity.card(R.id.llFreeContentContainer).click()
        assertEquals(listOf("ContentActivity", 1), started("PARAM_IS_FREE_CONTENT"))

        // The download writes the playlist under filesDir/downloads, and the row then offers
        // removal. Removal asks for confirmation, and idle(0) runs the posted dialog before its
        // positive button is pressed.
        activity.row(0).click(R.id.tv_download)
        waitFor("download") { activity.row(0).text(R.id.tv_download) == "Downloaded · Remove" }
        val file = File(app.filesDir, "downloads/install.m3u8")
        assertTrue(file.readText().contains("install-59.ts"))
        activity.row(0).click(R.id.tv_download)
        idle(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("removed") { activity.row(0).text(R.id.tv_download) == "Download" }
        assertTrue(!file.exists())
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rv_coupon_display).itemDecorationCount) // not one more per refresh
    }

    @Test
    fun videosOpenTheirPlayerWithTheirRestrictionsAndAFileNeedsItsUrl() {
        val activity = open("student", 1001)
        activity.row(2).click()
        // Row 2 of course 1001 is count-restricted but not duration-restricted. It resumes at seek
        // 120000 with sampling on and no URL extra.
        assertEquals(listOf("JWPlayerActivity", "jw-7003", true, false, 120000L, true, null),
            started("PARAM_KEY", "PARAM_IS_COUNT_RESTRICTED", "PARAM_IS_DURATION_RESTRICTED", "PARAM_LAST_SEEK", "PARAM_SAMPLING_ENABLED", "PARAM_URL"))
        activity.overviewFragment.openFile(ContentBaseModel())
        assertEquals("Invalid url.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aTestOpensOrShowsItsStatsByItsAttempts() {
        // Builds a test item from total attempts, remaining attempts, scored marks and the native
        // flag. testId is always 9101.
        fun test(total: Int, remaining: Int, marks: Double?, native: Int) = ContentBaseModel().apply {
            testId = 9101; totalAttempts = total; numberOfAttemptsRemaining = remaining; scoredMarks = marks; isTestNative = native
        }
        val fragment = open("student", 1006).overviewFragment
        // Expected screens: the non-native test opens the web view. Native tests with marks open
        // stats, whether total attempts is -1 or 1 of 3 remain. A native test with all 3 attempts
        // left and no marks opens the instructions.
        val opened = listOf(test(-1, 0, null, 0), test(-1, 0, 7.5, 1), test(3, 1, 7.5, 1), test(3, 3, null, 1)).map {
            fragment.onContentClicked(it, false)
            started()[0]
        }
        assertEquals(listOf("CMSWebviewActivity", "StoreTestStatsActivity", "StoreTestStatsActivity", "InstructionsActivity"), opened)
        // The tutor gets the instructions screen for the same item that opens stats for a student.
        open("tutor", 1006).overviewFragment.onContentClicked(test(3, 1, 7.5, 1), false)
        assertEquals(listOf("InstructionsActivity", 9101), started("PARAM_TEST_ID"))
    }

    @Test
    fun downloadStatesDecideWhetherToFetch() {
        val fragment = open("student", 1006).overviewFragment
        val presenter = fragment.presenter
        fun video(id: Int, url: String) = ContentBaseModel().also { it.id = id; it.url = url }
        // an untracked copy on the device is recorded as downloaded
        File(app.filesDir, "downloads/kept.m3u8").apply { parentFile!!.mkdirs(); writeText("kept") }
        fragment.downloadContent(video(1, "videos/kept.m3u8"), false)
        assertEquals(3, presenter.getDownloadStatus("1"))
        // downloaded once but the copy is gone: fetched again
        presenter.saveContent(video(2, "videos/install.m3u8").apply { status = 3 }, 1006)
        fragment.downloadContent(video(2, "videos/install.m3u8"), false)
        assertEquals(0, presenter.getDownloadStatus("2"))
        waitFor("fetched again") { presenter.getDownloadStatus("2") == 3 }
        // a file the server cannot serve: untracked again
        fragment.downloadContent(video(3, "videos/missing.m3u8"), false)
        waitFor("failed") { presenter.getDownloadStatus("3") == -1 }
    }

    @Test
    fun j8ReceiptDownloadsOnceStoragePermissionIsGranted() {
        open("student", 1004).run {
            card(R.id.ll_download_receipt).click()
            // The receipt card asks only for write-external-storage, and denying it gives the
            // toast checked below.
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), answerPermissions(grant = false))
        }
        assertEquals("Storage permission required for downloading receipt !!", ShadowToast.getTextOfLatestToast())
        // course.open keeps the current sign-in instead of clearing preferences, and gives a fresh
        // screen whose request is then granted.
        course.open(1004).run { // a screen asks for one set of permissions at a time
            card(R.id.ll_download_receipt).click()
            answerPermissions(grant = true)
        }
        assertEquals("Receipt is being downloaded!!\nCheck notification", ShadowToast.getTextOfLatestToast())
        // Only the service start is recorded, so the service is built and started by hand from
        // that intent. The wait then runs until its notification is posted.
        val start = shadowOf(app).nextStartedService
        assertEquals("receipts/1004-601.pdf", start.getBundleExtra("param_bundle")!!.getString("param_download_url"))
        Robolectric.buildService(DownloadPaymentReceiptService::class.java, start).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("receipt") { notifications.allNotifications.isNotEmpty() }
        assertEquals("Receipt downloaded", shadowOf(notifications.allNotifications[0]).contentTitle)
        // The receipt is saved under filesDir at the path of its download URL.
        assertTrue(File(app.filesDir, "receipts/1004-601.pdf").readText().contains("VAL-1004-601"))
    }

    @Test
    fun j9TalkToTheTutorOnceCameraAndStorageAreGranted() {
        open("student", 1002).run {
            card(R.id.ll_chat).click()
            answerPermissions(grant = false)
        }
        assertEquals("Camera and Storage permission required for Chat functionality!", ShadowToast.getTextOfLatestToast())
        course.open(1002).run {
            card(R.id.ll_chat).click()
            // Chat asks for camera and storage together, compared as a set so their order does not
            // matter.
            assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), answerPermissions(grant = true).toSet())
        }
        // Destructuring takes the screen name, then the three extras in the order their keys were
        // passed.
        val (screen, participant, source, sourceId) = started("Participant_Parcel", "CONVERSATION_SOURCE", "CONVERSATION_SOURCE_ID")
        assertEquals(listOf("ChatWindowActivity", "Vikram Sen", 102, 3, 1002),
            listOf(screen, (participant as DbParticipant).name, participant.userId, source, sourceId))
    }
}
