package co.valmera.app

import co.valmera.app.ui.home.HomeActivity
import androidx.viewpager.widget.ViewPager
import co.lynde.lfrnc.R
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule
    val server = StubServerRule("tutor")

    @Test
    fun startSignsInAndShowsTheHomeTabs() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager_home)
        waitFor("org details") { pager.adapter != null }
        assertTrue(activity.viewModel.isTutor())
        assertEquals("valmera", activity.viewModel.getOrgDetails()?.orgCode)
        assertEquals(pager.adapter!!.count, activity.findViewById<TabLayout>(R.id.tab_layout_home).tabCount)
    }
}
