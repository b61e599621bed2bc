/*
 * Robolectric tests of the home screen, run against StubServerRule started as "tutor". Each test
 * saves a sign-in user in the settings preferences before the activity is built. It then waits
 * until the pager has an adapter and checks the tabs, the role and the toolbar menu. A tutor gets
 * the Batches and Store tabs, the add-batch item and a Store deeplink item; a student gets only
 * the Store tab and no add-batch item.
 */
package co.valmera.app

import android.content.Context
import androidx.appcompat.view.menu.MenuBuilder
import co.valmera.app.ui.home.HomeActivity
import androidx.viewpager.widget.ViewPager
import co.lynde.lfrnc.R
import co.valmera.app.ui.common.DeeplinkActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule
    val server = StubServerRule("tutor")

    /** Starts the launcher signed in as [user] and returns it with its tab titles once the tabs show. */
    private fun start(user: String): Pair<HomeActivity, List<String>> {
        // commit writes synchronously, so the user is saved before the activity that reads it is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("signin_user", user).commit()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager_home)
        // Tabs are read only after the pager has its adapter, which the wait's label ties to the
        // org details.
        waitFor("org details") { pager.adapter != null }
        // The tab strip must have exactly one tab for each pager page.
        assertEquals(pager.adapter!!.count, activity.findViewById<TabLayout>(R.id.tab_layout_home).tabCount)
        return activity to (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() }
    }

    /**
     * A fresh MenuBuilder filled by onCreateOptionsMenu exposes item visibility without needing a
     * real toolbar.
     */
    private fun HomeActivity.menu() = MenuBuilder(this).also { onCreateOptionsMenu(it) }

    @Test
    fun startSignsInAndShowsTheHomeTabsAndTheOrganisationsToolbarItem() {
        val (activity, tabs) = start("tutor")
        assertTrue(activity.viewModel.isTutor())
        assertEquals("valmera", activity.viewModel.getOrgDetails()?.orgCode)
        assertEquals(listOf("Batches", "Store"), tabs)
        val menu = activity.menu()
        assertTrue(menu.findItem(R.id.action_add_batch).isVisible)
        val store = menu.findItem(R.id.action_toolbar_deeplink)
        assertTrue(store.isVisible && store.title == "Store")
        // Selecting the Store item must start DeeplinkActivity with the deeplink's screen and
        // first parameter as extras.
        activity.onOptionsItemSelected(store)
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(DeeplinkActivity::class.java.name, "SCREEN_STORE", "featured"),
            listOf(link.component?.className, link.getStringExtra("PARAM_SCREEN"), link.getStringExtra("PARAM_ONE")))
    }

    @Test
    fun studentStartsOnTheStoreAlone() {
        val (activity, tabs) = start("student")
        assertEquals(listOf("Store"), tabs)
        assertTrue(!activity.menu().findItem(R.id.action_add_batch).isVisible)
    }
}
