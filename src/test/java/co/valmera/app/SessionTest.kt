/*
 * Robolectric tests of session handling through HomeActivity's view model and DataManager, run
 * against StubServerRule. start saves a sign-in user, clears the recorded topics, builds the
 * activity, waits for the pager and then records each ViewAction the view model emits. The tests
 * cover role queries, push topics per user type, logout, org details, fee settings and leads with
 * a later network failure, token refresh with a replayed call, error messages per kind, and a
 * parent's selected child. Server replies arrive asynchronously, so checks that depend on them
 * poll with waitFor.
 */
package co.valmera.app

import android.content.Context
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import app.data.DataManager
import app.ui.base.BaseViewModel.Actions.ViewAction
import co.lynde.lfrnc.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.login_signup_otp.ParentLoginDetails
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.home.HomeActivity
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The session jobs J12-J18, through BaseViewModel as the start creates it. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule
    val server = StubServerRule("tutor")

    /**
     * The same set is used throughout the test; start clears it so that only the topics of that
     * start are counted.
     */
    private val topics = FirebaseMessaging.getInstance().subscribedTopics
    private lateinit var activity: HomeActivity
    private val actions = ArrayList<ViewAction>()

    private fun start(user: String): HomeActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("signin_user", user).commit()
        topics.clear()
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("home") { activity.findViewById<ViewPager>(R.id.view_pager_home).adapter != null }
        // Observing starts after the home screen has loaded, so earlier actions are missed apart
        // from any latest value the LiveData delivers when observed.
        activity.viewModel.getActions().observeForever { actions.add(it) }
        return activity
    }

    /**
     * A getter, so it always reads the activity that the latest start built.
     */
    private val dataManager: DataManager get() = activity.dataManager

    @Test
    fun signInSavesTheSessionAndAnswersRoleQueries() {
        val viewModel = start("student").viewModel
        assertTrue(viewModel.isStudent() && !viewModel.isTutor() && !viewModel.isParent() && !viewModel.isGuest())
        assertEquals("+919800000201", viewModel.getUserModel().mobile)
        assertEquals("Ravi Kumar", viewModel.getUserModel().name)
        assertFalse(viewModel.isPremium())
    }

    @Test
    fun pushRegistrationSubscribesTheTopicsOfTheUserTypeAndRegistersTheDevice() {
        start("tutor")
        // A tutor gets nine topics: the plain, valmera-prefixed and wl-prefixed forms for all,
        // tutors and pro tutors, with no plain all topic.
        assertEquals(sortedSetOf("pro_tutors", "tutors", "valmera", "valmera_all", "valmera_pro_tutors",
            "valmera_tutors", "wl_all", "wl_pro_tutors", "wl_tutors"), topics)
        // The device token is sent asynchronously after sign-in, so this waits rather than
        // asserting.
        waitFor("device registration") { dataManager.isDeviceTokenSent() }
    }

    @Test
    fun logoutClearsTheSessionTopicsAndReturnsToTheStart() {
        start("tutor")
        shadowOf(activity).clickMenuItem(R.id.action_log_out)
        // Logout unsubscribes every topic, drops the login and the token, then starts HomeActivity
        // again and finishes this one.
        assertTrue(topics.isEmpty())
        assertFalse(dataManager.isUserLoggedIn())
        assertNull(dataManager.getAccessToken())
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun orgDetailsAreSavedWithHelpVideosAndToolbarDeeplink() {
        val viewModel = start("tutor").viewModel
        assertTrue(viewModel.isLoggedIn() && viewModel.isTutor() && viewModel.isPremium() && !viewModel.isFaculty())
        assertEquals(501, viewModel.getTutorId())
        assertTrue(viewModel.hasPermission("ADD_BATCH") && viewModel.isModuleEnabled("CHAT") && !viewModel.hasFeature("NONE"))
        // Org details bring four help videos and the Store deeplink shown in the toolbar.
        assertEquals(4, viewModel.getHelpVideos().size)
        assertEquals("SCREEN_STORE", viewModel.getToolbarDeeplink()?.screen)
        assertEquals(17, dataManager.getStoredOrgId())
    }

    @Test
    fun feeSettingsLeadsAndBlockedPackagesComeFromTheServer() {
        val viewModel = start("tutor").viewModel
        // The tax rate is -1 until fee settings arrive. It becomes 18 from the tutor's own
        // settings and 12.5 once fetchFeeSettings(501) loads the caretaker's.
        assertEquals(-1f, viewModel.getTaxRate())
        waitFor("fee settings") { actions.any { it is ViewAction.ShowFeeSettings } }
        assertEquals(18f, viewModel.getTaxRate())
        viewModel.fetchFeeSettings(501)
        waitFor("caretaker fee settings") { viewModel.getCaretakerTutorId() == 501 }
        assertEquals(12.5f, viewModel.getTaxRate())
        viewModel.createLead(9002)
        waitFor("lead") { actions.any { it is ViewAction.ShowLead } }
        // A lead for plan 9002 comes back with a monthly amount of 150000.
        assertEquals(150000L, actions.filterIsInstance<ViewAction.ShowLead>().last().lead!!.monthlyAmount)
        viewModel.createLead(1)
        waitFor("lead error") { actions.any { it is ViewAction.ShowMessage } }
        // An unknown plan id comes back as a ShowMessage carrying the server's text.
        assertEquals("No instalment plan 1", (actions.last { it is ViewAction.ShowMessage } as ViewAction.ShowMessage).message)
        viewModel.fetchBlockedPackages()
        waitFor("blocked packages") { actions.any { it is ViewAction.ShowBlockedPackages } }
        // Once the server stops, each later call fails as a connection error.
        server.server.stop()
        val unhandled = ArrayList<Throwable>()
        RxJavaPlugins.setErrorHandler { unhandled.add(it) } // where an app without a handler crashes
        viewModel.fetchBlockedPackages()
        viewModel.fetchFeeSettings(-1)
        waitFor("fee retry") { actions.any { it is ViewAction.ShowFeeRetry } }
        // The sleep and idle give the blocked-packages call time to fail as well before the
        // handler is reset.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        RxJavaPlugins.reset()
        // No failure reached RxJava's global handler; instead, the fee failure appears as
        // ShowFeeRetry and as a ShowError with the no-connection text.
        assertEquals(listOf<Throwable>(), unhandled)
        assertTrue(actions.any { it is ViewAction.ShowError && it.error == "No internet connection" })
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallReplayedByItsTag() {
        // Tokens from the server last two seconds, so a sleep of 2.1 seconds expires the token in
        // use.
        System.setProperty("stub.tokenLifetimeSeconds", "2")
        try {
            val viewModel = start("tutor").viewModel
            val expired = dataManager.getAccessToken()
            Thread.sleep(2100)
            // Called with the expired token, this call must be refreshed and then replayed, ending
            // in ShowFeeSettings and a new token.
            viewModel.fetchFeeSettings(501)
            waitFor("replayed fee settings") { actions.any { it is ViewAction.ShowFeeSettings } }
            assertTrue(dataManager.getAccessToken() != expired)
            assertEquals(501, dataManager.getCaretakerTutorId())
            val progress = actions.filterIsInstance<ViewAction.ShowProgress>()
            // Counting from the last time progress was shown, it is hidden exactly once, so the
            // refresh does not hide it before the replay ends.
            assertEquals("progress stays while the replay runs", 1,
                progress.subList(progress.indexOfLast { it.visible }, progress.size).count { !it.visible })

            Thread.sleep(2100)
            // With an unknown refresh token, the refresh fails, and retrying the tagged call ends
            // in a sign-out and NavigateToLogin.
            dataManager.setRefreshToken("unknown")
            viewModel.retryRequest(null, "API_ORG_DETAILS")
            waitFor("logout") { actions.any { it is ViewAction.NavigateToLogin } }
            assertFalse(dataManager.isUserLoggedIn())
        } finally {
            // Cleared even on failure, so later tests get the default token lifetime.
            System.clearProperty("stub.tokenLifetimeSeconds")
        }
    }

    @Test
    fun errorsBecomeMessagesByKind() {
        val viewModel = start("tutor").viewModel
        // A JSON body supplies the message for both 500 and 401.
        viewModel.handleError(RetrofitException.httpError(500, "{\"message\":\"Server is down\"}"), null, null)
        viewModel.handleError(RetrofitException.httpError(401, "{\"message\":\"Not signed in\"}"), null, null)
        // A body that is not JSON and a non-HTTP error both fall back to the same generic text,
        // while null gets the try-again text.
        viewModel.handleError(RetrofitException.httpError(404, "not json"), null, null)
        viewModel.handleError(RetrofitException.unexpectedError(IllegalStateException()), null, null)
        viewModel.handleError(null, null, null)
        assertEquals(listOf("Server is down", "Not signed in", "Some error occurred", "Some error occurred",
            "Something went wrong. Please try again."), actions.filterIsInstance<ViewAction.ShowError>().map { it.error })
    }

    @Test
    fun aParentKeepsTheSelectedChildWhileItIsStillInTheList() {
        val viewModel = start("parent").viewModel
        // A parent gets six topics, in the plain, valmera-prefixed and wl-prefixed forms for all
        // and parents, with no plain all topic.
        assertEquals(sortedSetOf("parents", "valmera", "valmera_all", "valmera_parents", "wl_all", "wl_parents"), topics)
        assertEquals(601, dataManager.getSelectedStudentId())
        dataManager.setSelectedStudentId(602)
        // 602 is still in the new list, so it stays selected.
        viewModel.saveParentDetails(ParentLoginDetails(701, listOf(StudentBaseModel(601, "Ravi"), StudentBaseModel(602, "Isha"))))
        assertEquals(602, dataManager.getSelectedStudentId())
        // 602 is gone from this list, so its only child, 603, becomes the selected one.
        viewModel.saveParentDetails(ParentLoginDetails(701, listOf(StudentBaseModel(603, "Anu"))))
        assertEquals(603, dataManager.getSelectedStudentId())
        dataManager.setSelectedStudentId(-1)
        // With no child selected, ensureChildSelected picks 603 and returns true.
        assertTrue(viewModel.ensureChildSelected())
        assertEquals(603, dataManager.getSelectedStudentId())
        viewModel.saveParentDetails(ParentLoginDetails(701, emptyList()))
        // An empty list resets the selection to -1, and ensureChildSelected then has nothing to
        // pick and returns false.
        assertEquals(-1, dataManager.getSelectedStudentId())
        assertFalse(viewModel.ensureChildSelected())
    }
}
