/*
 * Robolectric tests for the course screen, run against a stub server rule. Each test signs in by
 * writing signin_user to preferences and waiting on HomeActivity's view model. open() builds
 * OnlineBatchDetailActivity with a course id and waits for the data panel, and assertions read
 * view visibility and text through small extension helpers. Clicks are checked through the intents
 * they start: started() pops them one at a time from the application's shadow queue, so reads must
 * follow clicks in order. Cases cover loading and no-connection states, buying and choosing a
 * state, sharing, likes and refresh, guest prompts, video restrictions and tutor price layouts.
 */
package co.valmera.app.course

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.util.event.RefreshEvent
import co.lynde.lfrnc.R
import co.valmera.app.StubServerRule
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.DeeplinkActivity
import co.valmera.app.ui.common.videostore.batchdetail.CoursePaymentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.home.HomeActivity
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The course screen as a store course opens it (OnlineBatchDetailActivity with the course's id and name). */
@RunWith(RobolectricTestRunner::class)
class CourseOverviewTest {
    /**
     * The rule is built with the user "student" and exposes a server whose port and stop() later
     * tests use; stopping it makes the screen's request fail.
     */
    @get:Rule
    val server = StubServerRule("student")

    /**
     * Robolectric's application context; preferences, started intents and the clipboard are read
     * through it.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * commit() writes synchronously, so the user is stored before HomeActivity is built; the wait
     * then holds until its view model reports a login, so screens opened afterwards run signed in.
     */
    fun signIn(user: String) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("signin_user", user).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("sign-in") { home.viewModel.isLoggedIn() }
    }

    /**
     * Returns the controller with no lifecycle step run, so a test can stop after start() and see
     * the loading state; the name extra is a fixed "Course", while the asserted title is the
     * loaded course's name.
     */
    private fun store(courseId: Int) = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java,
        Intent(app, OnlineBatchDetailActivity::class.java).putExtra("PARAM_COURSE_ID", courseId).putExtra("PARAM_COURSE_NAME", "Course"))

    /**
     * With loaded false it returns right after setup, for cases where the data panel never
     * appears, such as a stopped server.
     */
    fun open(courseId: Int, loaded: Boolean = true): OnlineBatchDetailActivity {
        val activity = store(courseId).setup().get()
        if (loaded) waitFor("overview") { activity.shown(R.id.ll_data_present) }
        return activity
    }

    fun OnlineBatchDetailActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    fun OnlineBatchDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun OnlineBatchDetailActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Each call removes one intent from the shadow's queue, so calls must match the clicks in the
     * same order.
     */
    fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun studentSeesTheOverviewAfterTheShimmerAndBuys() {
        signIn("student")
        // Only create and start run here, so the request has not answered yet: the shimmer shows
        // and the data panel is hidden.
        val controller = store(1002).create().start()
        val activity = controller.get()
        assertTrue(activity.shown(R.id.shimmer_view_container) && !activity.shown(R.id.ll_data_present))
        // The remaining lifecycle steps finish the setup that open() does in one call.
        controller.postCreate(null).resume().visible()
        waitFor("overview") { activity.shown(R.id.ll_data_present) }
        assertTrue(!activity.shown(R.id.shimmer_view_container) && !activity.shown(R.id.ll_no_connection))
        assertEquals("Organic Chemistry Crash Course", activity.title)
        assertEquals("Resell and earn", activity.text(R.id.tv_label_data))
        // The expected text ends in a space because each category is followed by one.
        assertEquals("NEET Chemistry JEE Chemistry ", activity.text(R.id.tv_cat_sub))
        // Label and value are joined with no separator, so the expected string is their exact
        // concatenation.
        assertEquals("Duration: 8 weeks", activity.text(R.id.tv_timings_label) + activity.text(R.id.tv_timings))
        assertEquals("Purchasing in Karnataka", activity.text(R.id.tv_state_selected))
        assertEquals("You pay ₹3058.98", activity.text(R.id.tv_label_amount_payable) + " " + activity.text(R.id.tv_final_price))
        assertTrue(activity.shown(R.id.ll_chat) && activity.shown(R.id.llHeaderActionContainer) && !activity.shown(R.id.tv_share_status))
        activity.click(R.id.btn_bottom)
        val buy = started()
        assertEquals(CoursePaymentActivity::class.java.name, buy.component?.className)
        // The amount extra is in hundredths: the shown ₹3058.98 becomes 3058.98 × 100 = 305898.
        // Comparing a pair lets one assert check amount and state together.
        assertEquals(305898L to "Karnataka", buy.getLongExtra("PARAM_AMOUNT", 0) to buy.getStringExtra("PARAM_STATE"))
        // Picking item 2 of the state dialog's list switches the state to Delhi, and the next
        // purchase intent carries it.
        activity.click(R.id.ll_state_selection)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 0)
        assertEquals("Purchasing in Delhi", activity.text(R.id.tv_state_selected))
        activity.click(R.id.btn_bottom)
        assertEquals("Delhi", started().getStringExtra("PARAM_STATE"))
        // the footer card opens the tutor's other course
        val footer = activity.findViewById<RecyclerView>(R.id.rv_footer).apply { measure(0, 0); layout(0, 0, 1000, 1000) }
        footer.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(1005, started().getIntExtra("PARAM_COURSE_ID", 0))
    }

    @Test
    fun purchasedCourseShowsThePaymentSummaryAndTheLongDescriptionExpands() {
        signIn("student")
        // Course 1004 is already bought, so the payment summary replaces the bottom button and the
        // label.
        val bought = open(1004)
        assertTrue(bought.shown(R.id.ll_payment_summary) && !bought.shown(R.id.ll_bottom_btn) && !bought.shown(R.id.llLabel))
        assertEquals("₹1529.00 15 Jan 2024", bought.text(R.id.tv_amount_paid) + " " + bought.text(R.id.tv_date_purchased))
        // For a purchased course the timings row shows the expiry instead of the duration.
        assertEquals("Expires At: 15 Jan 2025", bought.text(R.id.tv_timings_label) + bought.text(R.id.tv_timings))
        assertEquals("New lessons every Monday", bought.text(R.id.tv_alert))
        // Course 1001's description is long enough to be cut with an ellipsis; Read More swaps in
        // the full text and relabels the toggle Read Less.
        val physics = open(1001)
        assertTrue(physics.text(R.id.tv_course_desc).endsWith("…"))
        physics.click(R.id.tv_read_more)
        assertEquals("Read Less", physics.text(R.id.tv_read_more))
        assertTrue(physics.text(R.id.tv_course_desc).endsWith("exam marks them."))
    }

    @Test
    fun noConnectionStateWhenTheServerCannotBeReached() {
        signIn("student")
        // Stopping the stub server before the screen is built makes its first request fail.
        server.server.stop()
        val activity = open(1001, loaded = false)
        waitFor("no connection") { activity.shown(R.id.ll_no_connection) }
        assertEquals("No internet connection", activity.text(R.id.tv_no_connection_msg))
        assertTrue(!activity.shown(R.id.ll_data_present))
        // the message covers the loading blocks
        val cover = activity.findViewById<View>(R.id.ll_no_connection)
        val shimmer = activity.findViewById<View>(R.id.shimmer_view_container)
        // The cover needs a background so the shimmer does not show through, and it must be at
        // least as wide as the shimmer and reach as low. shimmer.height > 0 proves layout ran, so
        // the size checks are not 0 against 0.
        assertTrue(cover.background != null && cover.width >= shimmer.width && cover.height >= shimmer.bottom && shimmer.height > 0)
    }

    @Test
    fun refreshEventReloadsTheOverview() {
        signIn("student")
        val activity = open(1001)
        // Course 1001 starts at 41 likes for this user.
        assertEquals("41", activity.text(R.id.tv_likes_value))
        // the course is liked elsewhere, then the app's bus asks for a refresh
        val token = app.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE).getString("session_access_token", null)
        (URL("http://127.0.0.1:${server.server.port()}/courses/1001/like").openConnection() as HttpURLConnection).run {
            // A raw POST to the stub server's like endpoint, with the session token read from the
            // app's preferences, raises the count to 42 without the screen knowing.
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            assertEquals(200, responseCode)
        }
        // The screen can show 42 only if posting RefreshEvent on the application's bus makes it
        // reload.
        ValmeraApplication.getInstance().eventBus.send(RefreshEvent())
        waitFor("reload") { activity.text(R.id.tv_likes_value) == "42" }
    }

    @Test
    fun shareOnWhatsAppShareAndCopyLink() {
        signIn("student")
        val activity = open(1001)
        activity.click(R.id.ll_whatsapp_btn)
        val whatsApp = started()
        // WhatsApp sharing targets its package with ACTION_SEND and puts a message plus the course
        // link in EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND to "com.whatsapp", whatsApp.action to whatsApp.`package`)
        assertEquals("Check out the course Physics for JEE Main: https://valmera.test/c/1001", whatsApp.getStringExtra(Intent.EXTRA_TEXT))
        activity.click(R.id.ll_share_course)
        val chooser = started()
        // The general share wraps the plain link in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra with only a key is deprecated from API 33.
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://valmera.test/c/1001", shared.getStringExtra(Intent.EXTRA_TEXT))
        // A RoboMenuItem calls the handler directly, without inflating or opening the options
        // menu.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_copy_link))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://valmera.test/c/1001", clipboard.primaryClip!!.getItemAt(0).text)
        // Copying both sets the primary clip and shows a toast.
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun likeAndUnlike() {
        signIn("student")
        val activity = open(1001)
        assertEquals("Like Course", activity.text(R.id.tvLikeCourse))
        // Each click toggles the like and moves the count by one, 41 to 42 on like and back to 41
        // on unlike; the waits cover the server round trip.
        activity.click(R.id.llLikeCourse)
        waitFor("liked") { activity.text(R.id.tvLikeCourse) == "Unlike Course" && activity.text(R.id.tv_likes_value) == "42" }
        activity.click(R.id.llLikeCourse)
        waitFor("unliked") { activity.text(R.id.tvLikeCourse) == "Like Course" && activity.text(R.id.tv_likes_value) == "41" }
    }

    @Test
    fun guestIsAskedToSignUp() {
        // A guest gets the same screen, but like, buy and chat each start the sign-up bottom sheet
        // through DeeplinkActivity, with PARAM_SOURCE naming the action.
        signIn("guest")
        val activity = open(1001)
        assertEquals("Like Course", activity.text(R.id.tvLikeCourse))
        activity.click(R.id.llLikeCourse)
        assertEquals(listOf(DeeplinkActivity::class.java.name, "UTIL_BOTTOMSHEET", "Like Course"),
            started().run { listOf(component?.className, getStringExtra("PARAM_SCREEN"), getStringExtra("PARAM_SOURCE")) })
        // A fresh screen for the same course still shows 41, so the guest's click sent no like.
        assertEquals("41", open(1001).text(R.id.tv_likes_value))
        assertEquals("Sign up to see course contents", activity.text(R.id.viewContentText))
        activity.click(R.id.btn_bottom)
        val buy = started()
        assertEquals(DeeplinkActivity::class.java.name, buy.component?.className)
        assertEquals(listOf("UTIL_BOTTOMSHEET", "signup", "Sign up to buy this course", "Buy Course"),
            listOf("PARAM_SCREEN", "PARAM_ONE", "PARAM_TWO", "PARAM_SOURCE").map { buy.getStringExtra(it) })
        // Chat differs from buy only in its PARAM_TWO text and its source.
        activity.click(R.id.ll_chat)
        assertEquals("Sign up to know more about this course" to "Talk to tutor",
            started().run { getStringExtra("PARAM_TWO") to getStringExtra("PARAM_SOURCE") })
    }

    @Test
    fun videoRestrictionAndPreviewSheet() {
        signIn("student")
        // Course 1001 has no video restriction icon; 1006 has one, along with a sampling label.
        assertTrue(!open(1001).shown(R.id.iv_video_restriction))
        val activity = open(1006)
        assertEquals("Preview the first 5 minutes of every video", activity.text(R.id.tv_sampling_label))
        activity.click(R.id.iv_video_restriction)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // The sheet's rows are read from its adapter items rather than from views, so no layout is
        // needed.
        val rows = sheet.findViewById<RecyclerView>(R.id.recycler_recipients).adapter as app.course.overview.RecipientAdapter
        // Section headers map to their title and recipient rows to their name; any other row maps
        // to null, which is the fourth entry, between the two sections.
        assertEquals(listOf("Video Permission", "Videos play only in the app", "Each video can be watched 3 times", null,
            "Preview Course Feature", "Preview videos stop after 5 minutes"),
            rows.items.map { (it as? app.course.overview.SectionHeaderItem)?.title ?: (it as? app.course.overview.RecipientItem)?.name })
    }

    @Test
    fun tutorVariantsPriceLayoutsAndBottomButtonOrder() {
        // As a tutor, the button and price block depend on the course: own 1001 offers Publish
        // with the student price, resale 1002 shows the minimum price and share, and free 1003
        // only offers to add it.
        signIn("tutor")
        val own = open(1001)
        assertEquals("Publish Course", own.text(R.id.btn_bottom))
        assertTrue(own.shown(R.id.ll_un_purchased) && !own.shown(R.id.ll_price_preview) && !own.shown(R.id.llHeaderActionContainer))
        assertEquals("Student pay ₹4999.00", own.text(R.id.tv_label_amount_payable) + " " + own.text(R.id.tv_final_price))
        assertEquals("Pricing Breakup", own.text(R.id.tv_resale_pricing))
        assertEquals("Shared with 48 students", own.text(R.id.tv_share_status))
        // computeCourseStatus is called directly on the fragment, not read from a view.
        assertEquals("NEW", own.overviewFragment.computeCourseStatus())
        val resale = open(1002)
        assertEquals("Add to my Course", resale.text(R.id.btn_bottom))
        assertTrue(resale.shown(R.id.ll_price_preview) && !resale.shown(R.id.ll_un_purchased))
        // The minimum value and the resale percentage are joined with a space.
        assertEquals("₹2499 30%", resale.text(R.id.tv_min_course_value) + " " + resale.text(R.id.tv_percent_resale_share))
        assertEquals("Minimum course price you can sell this for", resale.text(R.id.tvResellerText))
        val free = open(1003)
        assertEquals("Add to my Course", free.text(R.id.btn_bottom))
        assertEquals("NON-IMPORTED", free.overviewFragment.computeCourseStatus())
    }

    @Test
    fun courseStatusResourceTilesLabelAndLikes() {
        signIn("student")
        // For a student, 1002 is NEW, shows video and test tiles but hides files, and has 27
        // likes; 1004 is PURCHASED.
        val paid = open(1002)
        assertEquals("NEW", paid.overviewFragment.computeCourseStatus())
        assertTrue(paid.shown(R.id.video_layout) && !paid.shown(R.id.file_layout) && paid.shown(R.id.test_layout))
        assertTrue(paid.shown(R.id.iv_likes_icon) && paid.text(R.id.tv_likes_value) == "27")
        assertEquals("PURCHASED", open(1004).overviewFragment.computeCourseStatus())
        val free = open(1003)
        assertTrue(free.shown(R.id.video_layout) && free.shown(R.id.file_layout) && free.shown(R.id.test_layout))
        // The free course 1003 shows every tile even with zero videos; the count and its unit are
        // split by a newline.
        assertEquals("0\nVideos", free.text(R.id.tv_num_videos))
        assertTrue(!free.shown(R.id.ll_bottom_btn))
    }
}
