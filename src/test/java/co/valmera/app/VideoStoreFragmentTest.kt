/*
 * Drives the home activity's course store against the stub server. Each test opens the store and
 * waits until the first tab lists courses. It then acts through the fragment's views and methods
 * and reads back list titles, started intents, log lines and shared preferences. Checks that
 * depend on a server answer go through waitFor or pause, so the main looper runs while replies
 * arrive. Started intents collect in one list for the whole test, so counts of opened screens add
 * up across calls.
 */
package co.valmera.app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import app.utils.enums.LoginMode
import app.videostore.home.VideoStoreFragment
import co.lynde.lfrnc.R
import co.valmera.app.ui.common.DeeplinkActivity
import co.valmera.app.ui.common.surveymonkey.SMSurveyActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.viewpager.adapter.CoursesPagerAdapter
import co.valmera.app.ui.home.HomeActivity
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VideoStoreFragmentTest {
    @get:Rule
    val server = StubServerRule("tutor")

    private lateinit var activity: HomeActivity
    /**
     * nextStartedActivity removes each intent once it is read, so every drained intent is kept
     * here; counting over this list is what catches a survey opened twice.
     */
    private val started = ArrayList<Intent>()

    /** Starts the launcher signed in as [user] and returns its store tab once the first tab's courses show. */
    private fun openStore(user: String = "tutor"): VideoStoreFragment {
        // This overrides the sign-in the rule already wrote. It must be committed before the
        // activity is built, or the launcher signs in as the rule's user.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("signin_user", user).commit()
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("store") {
            // courses returns an empty list while the pager, adapter or list view is still
            // missing. The condition is then false rather than throwing.
            activity.supportFragmentManager.fragments.filterIsInstance<VideoStoreFragment>().any { courses(it, 0).isNotEmpty() }
        }
        return activity.supportFragmentManager.fragments.filterIsInstance<VideoStoreFragment>().first()
    }

    private fun pager(store: VideoStoreFragment) = store.requireView().findViewById<ViewPager>(R.id.view_pager_video_store)

    private fun list(store: VideoStoreFragment, tab: Int) = (pager(store)?.adapter as CoursesPagerAdapter?)
        ?.getItem(tab)?.view?.findViewById<ListView>(R.id.lv_courses)

    /**
     * Each adapter item is a string whose first line is the course title, so everything after the
     * first newline is dropped.
     */
    private fun courses(store: VideoStoreFragment, tab: Int) = list(store, tab)?.adapter
        ?.let { adapter -> (0 until adapter.count).map { (adapter.getItem(it) as String).substringBefore("\n") } } ?: listOf()

    private fun startedScreens(): List<String?> {
        // generateSequence reads until nextStartedActivity returns null. Each call therefore moves
        // all new intents into started, and earlier ones stay counted.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started.add(it) }
        return started.map { it.component?.className }
    }

    private fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The pause waits by time through waitFor, so main-looper work posted meanwhile still
        // runs. A pause over ten seconds would trip waitFor's timeout.
        waitFor { System.currentTimeMillis() > end }
    }

    @Test
    fun storeTabsListSearchAndOpenCourses() {
        val store = openStore()
        val view = store.requireView()
        assertEquals(listOf("Featured", "Free courses", "Languages & Skills"), (0..2).map { pager(store).adapter!!.getPageTitle(it) })
        assertEquals(listOf("Physics for JEE Main", "Organic Chemistry Crash Course", "NEET Biology Live Batch"), courses(store, 0))
        assertEquals("How to buy a course", view.findViewById<View>(R.id.ll_help_videos).findViewById<TextView>(R.id.tv_help_text).text)
        assertEquals("What is the course store", view.findViewById<View>(R.id.ll_help_videos_center).findViewById<TextView>(R.id.tv_help_text).text)

        view.findViewById<View>(R.id.layout_search).performClick()
        view.findViewById<SearchView>(R.id.search_view).setQuery("chem", false)
        waitFor("search") { courses(store, 0) == listOf("Organic Chemistry Crash Course") }
        // Position 0 of the filtered list is the chemistry course. The intent therefore carries id
        // 1002, not the first unfiltered course.
        list(store, 0)!!.performItemClick(null, 0, 0)
        val course = shadowOf(activity).nextStartedActivity
        assertEquals(OnlineBatchDetailActivity::class.java.name, course.component?.className)
        assertEquals(1002, course.getIntExtra("PARAM_COURSE_ID", 0))
        assertEquals("Organic Chemistry Crash Course", course.getStringExtra("PARAM_COURSE_NAME"))

        pager(store).currentItem = 1
        waitFor("free tab") { courses(store, 1) == listOf("Class 10 Maths Foundation", "Python for Beginners") }
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("tab_selected") && it.msg.contains("tabCategory=free") })

        // Stopping the server makes the next loadStore fail. The fragment answers with the
        // no-connection view and a gone pager.
        server.server.stop()
        store.loadStore()
        waitFor("no connection") { view.findViewById<View>(R.id.ll_no_connection).visibility == View.VISIBLE }
        assertEquals("No internet connection", view.findViewById<TextView>(R.id.tv_no_connection_msg).text)
        assertEquals(View.GONE, pager(store).visibility)
    }

    @Test
    fun openCollectorShowsTheSurveyOncePerHash() {
        val store = openStore()
        waitFor("survey") { SMSurveyActivity::class.java.name in startedScreens() }
        val intent = started.single { it.component?.className == SMSurveyActivity::class.java.name }
        assertEquals("STORE-TUTORS-1", intent.getStringExtra("PARAM_SURVEY_MONKEY_HASH"))

        // The hash is already recorded as shown, so this call opens nothing and the count stays at
        // one.
        store.checkSurveyHash("STORE-TUTORS-1")
        pause(500)
        assertEquals(1, startedScreens().count { it == SMSurveyActivity::class.java.name })

        // the store is left before the page of a survey not yet shown arrives: nothing opens
        activity.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE).edit().remove("user_survey_shown_STORE-TUTORS-1").commit()
        store.checkSurveyHash("STORE-TUTORS-1")
        // commitNow removes the fragment at once, before the looper runs again and delivers the
        // survey page.
        activity.supportFragmentManager.beginTransaction().remove(store).commitNow()
        pause(500)
        assertEquals(1, startedScreens().count { it == SMSurveyActivity::class.java.name })

        // The survey screen is launched directly with the captured intent. The first child of its
        // content view is the TextView holding the page fetched from the stub server.
        val survey = Robolectric.buildActivity(SMSurveyActivity::class.java, intent).setup().get()
        val page = survey.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as TextView
        assertTrue(page.text.contains("Reselling courses from the store"))
        assertTrue(page.text.contains("Respondent 101 (TUTOR) of valmera"))
    }

    @Test
    fun closedCollectorAndBlankHashOpenNothing() {
        val earlier = SMFeedbackFragment.newInstance("earlier", "earlier", true)
        // An earlier fragment is seeded in the application. Loading the store as a student sets it
        // back to null, and the wait below detects that.
        ValmeraApplication.surveyFragment = earlier
        val store = openStore("student")
        waitFor("closed collector") { ValmeraApplication.surveyFragment == null }

        // A hash of spaces and a tab opens nothing and is not recorded as shown.
        store.checkSurveyHash(" \t ")
        pause(500)
        assertFalse(activity.dataManager.isSurveyShown(" \t "))
        assertFalse(SMSurveyActivity::class.java.name in startedScreens())
    }

    @Test
    fun userInfoJsonLeavesOutWhatItCannotRead() {
        val store = openStore()
        var json = store.buildUserInfoJson()
        assertEquals(listOf("101", "asha@valmera.test", "valmera", "17", "1", "TUTOR", "9800000101"),
            listOf("userId", "email", "orgCode", "orgId", "isTutorPremium", "userType", "phoneNo").map { json.getString(it) })

        // A mobile number of "+9" is left out, while the other fields remain.
        activity.dataManager.setUserMobile("+9")
        json = store.buildUserInfoJson()
        assertFalse(json.has("phoneNo"))
        assertEquals("101", json.getString("userId"))

        // Once logged out, only orgCode, orgId and isTutorPremium remain.
        activity.dataManager.setLoginMode(LoginMode.MODE_LOGGED_OUT)
        json = store.buildUserInfoJson()
        assertEquals(setOf("orgCode", "orgId", "isTutorPremium"), json.keys().asSequence().toSet())
    }

    @Test
    fun storeDeeplinkSelectsTheRequestedTab() {
        openStore()
        // DeeplinkActivity hosts its own store fragment. PARAM_ONE "languages" selects index 2,
        // the third tab, Languages & Skills.
        val link = Intent(activity, DeeplinkActivity::class.java).putExtra("PARAM_SCREEN", "SCREEN_STORE").putExtra("PARAM_ONE", "languages")
        val deeplink = Robolectric.buildActivity(DeeplinkActivity::class.java, link).setup().get()
        val store = deeplink.supportFragmentManager.fragments.filterIsInstance<VideoStoreFragment>().single()
        waitFor("languages tab") { courses(store, 2).isNotEmpty() }
        assertEquals(2, pager(store).currentItem)
        assertEquals(listOf("Spoken English Basics", "Python for Beginners"), courses(store, 2))
    }

    @Test
    fun emptyQueryIsForwardedOnlyOnceTheSearchViewIsLaidOut() {
        val store = openStore()
        val search = store.requireView().findViewById<SearchView>(R.id.search_view)
        search.setQuery("physics", false)
        waitFor("search") { courses(store, 0) == listOf("Physics for JEE Main") }

        // A zero-size layout means the search view is not laid out, so the empty query is not
        // passed on and the physics filter stays.
        search.layout(0, 0, 0, 0)
        search.setQuery("", false)
        pause(500)
        assertEquals(listOf("Physics for JEE Main"), courses(store, 0))

        search.setQuery("physics", false)
        // After a 200 by 40 layout the same empty query is passed on, and all three courses
        // return.
        search.layout(0, 0, 200, 40)
        search.setQuery("", false)
        waitFor("all courses") { courses(store, 0).size == 3 }
    }
}
