/*
 * Shows a tabbed course store screen, wires its search box and help-video buttons, and may open a
 * survey. The fragment injects itself and attaches to VideoStorePresenter in onViewCreated, then
 * detaches in onDestroy. loadStore asks the presenter for tabs and a survey hash, and the
 * presenter answers through the VideoStoreView callbacks showTabs, showNoConnection and
 * checkSurveyHash. showTabs builds one CoursesTabFragment per TabModel in a ViewPager, and search
 * text and page changes are forwarded to the current tab's fragment. A non-blank survey hash that
 * the presenter accepts leads openSurvey to fetch the survey page and start SMSurveyActivity.
 */
package app.videostore.home

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.viewpager.widget.ViewPager
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.base.UserBaseModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.data.model.videostore.storetabs.TabModel
import app.utils.AnalyticsHelper
import app.viewmodel.base.BaseFragment
import co.valmera.app.ui.common.surveymonkey.SMSurveyActivity
import co.valmera.app.ui.common.videostore.coursestab.CoursesTabFragment
import co.valmera.app.ui.common.viewpager.adapter.CoursesPagerAdapter
import app.utils.AppUtils
import lib.app.common.utils.deeplink.HelpVideoNavigator
import lib.app.common.utils.AppConstants.HelpVideoType
import co.lynde.lfrnc.R
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment
import com.surveymonkey.surveymonkeyandroidsdk.loaders.RetrieveSPageTask
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMNetworkUtils
import app.data.analytics.ScreenTracker
import kotlinx.android.synthetic.main.fragment_video_store.*
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import javax.inject.Inject

class VideoStoreFragment : BaseFragment(), VideoStoreView {

    @Inject
    lateinit var presenter: VideoStorePresenter<VideoStoreView>

    companion object {
        // Builds a store fragment whose TO_PERFORM_API_WORK flag decides whether injectAndSetup
        // calls loadStore on its own once the view is set up.
        fun newInstance(apiWorkToBePerformed: Boolean): VideoStoreFragment {
            val args = Bundle()
            val fragment = VideoStoreFragment()
            args.putBoolean("TO_PERFORM_API_WORK", apiWorkToBePerformed)
            fragment.arguments = args
            return fragment
        }

        // Builds a store fragment that opens on the tab whose category equals tabCategoryId. It
        // sets no TO_PERFORM_API_WORK flag, so onAttach reads false and the store loads only when
        // loadStore is called from outside.
        fun newInstanceForTab(tabCategoryId: String): VideoStoreFragment {
            val args = Bundle()
            args.putString("PARAM_TAB_ID", tabCategoryId)
            val fragment = VideoStoreFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * JSON keys read from the survey page response in openSurvey.
     */
    private val surveyStatusKey = "survey_status"
    private val HTML = "html"
    private val collectorClosedKey = "collector_closed"
    private var tabsAdapter: CoursesPagerAdapter? = null
    /**
     * Category id read from arguments in setupTabs and compared with each tab's category to choose
     * the starting page.
     */
    private var tabId: String? = null
    /**
     * Help videos picked by type in setupHelpVideos. The click listeners read these fields at
     * click time, so a click opens whichever video was last assigned.
     */
    private var bottomHelpVideo: HelpVideoData? = null
    private var centerHelpVideo: HelpVideoData? = null

    private var searchLayout: LinearLayout? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read here so the flag is set before onViewCreated reaches injectAndSetup; missing
        // arguments or a missing key give false.
        toPerformApiWork = arguments?.getBoolean("TO_PERFORM_API_WORK", false) == true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_store, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        injectAndSetupView(view)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    fun onSearchClicked() {
        // Expands the search field only when it is collapsed, hiding the label that sits over it;
        // a click while it is already expanded does nothing.
        if (search_view.isIconified) {
            tv_search.visibility = View.GONE
            search_view.isIconified = false
        }
    }

    /**
     * Collects user, organization and premium data as string values for the survey URL. Each field
     * sits in its own try, so a failure drops only that key. If getCurrentUser throws, the user
     * stays null and the userId, email, userType and phoneNo steps throw on !! and are skipped,
     * while the organization and premium keys can still be added.
     */
    fun buildUserInfoJson(): JSONObject {

        var currentValmeraUser: UserBaseModel? = null

        try {
            currentValmeraUser = presenter.getCurrentUser()
        } catch (e: Exception) {

            currentValmeraUser = null
            e.printStackTrace()
        }

        var apiAuthentication = JSONObject()

        try {
            apiAuthentication.put("userId", currentValmeraUser!!.id.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            apiAuthentication.put("email", currentValmeraUser!!.email.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            apiAuthentication.put("orgCode", presenter.getOrganizationDetails()?.orgCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // A missing organization or id is written as the text null rather than leaving the key
            // out.
            apiAuthentication.put("orgId", presenter.getOrganizationDetails()?.orgId?.toString() ?: "null")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            apiAuthentication.put("isTutorPremium", if (presenter.isTutorPremium()) "1" else "0")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Type 1 maps to STUDENT, 2 to PARENT and every other value, 0 included, to TUTOR.
            when (currentValmeraUser!!.type) {
                1 -> {
                    apiAuthentication.put("userType", "STUDENT")
                }

                2 -> {
                    apiAuthentication.put("userType", "PARENT")
                }

                else -> {
                    apiAuthentication.put("userType", "TUTOR")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val phoneNoFull: String = currentValmeraUser!!.mobile
            // Drops the first three characters, so a 13-character mobile becomes its last 10. A
            // mobile shorter than three characters throws, and phoneNo is left out.
            val phoneNo: String = phoneNoFull.substring(3)
            apiAuthentication.put("phoneNo", phoneNo)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return apiAuthentication
    }

    /**
     * Keeps the last video of each help type from the presenter's list. Each help button is shown
     * only when its video exists and shouldShowHelpContent is true. A null list leaves both
     * buttons and their listeners untouched.
     */
    private fun setupHelpVideos() {
        val videos = presenter.getHelpVideos()
        videos?.let {
            for (video in it) {
                if (video?.type == HelpVideoType.STORE_BOTTOM.value)
                    bottomHelpVideo = video

                if (video?.type  == HelpVideoType.STORE_CENTER.value)
                    centerHelpVideo = video
            }

            if (bottomHelpVideo != null) {
                if (presenter.shouldShowHelpContent()) {
                    ll_help_videos.visibility = View.VISIBLE
                    ll_help_videos.findViewById<TextView>(R.id.tv_help_text).text =
                        bottomHelpVideo?.buttonText
                } else {
                    ll_help_videos.visibility = View.GONE
                }
            } else {
                ll_help_videos.visibility = View.GONE
            }

            if (centerHelpVideo != null) {

                if (presenter.shouldShowHelpContent()) {
                    ll_help_videos_center.visibility = View.VISIBLE
                    ll_help_videos_center.findViewById<TextView>(R.id.tv_help_text).text =
                        centerHelpVideo?.buttonText
                } else {
                    ll_help_videos_center.visibility = View.GONE
                }

            } else {
                ll_help_videos_center.visibility = View.GONE
            }

            // Does nothing when the video or the host activity is null at click time.
            ll_help_videos_center.setOnClickListener {
                centerHelpVideo?.let {
                    activity?.let { it1 ->
                        HelpVideoNavigator.openHelpVideo(it1, it)
                    }
                }
            }

            ll_help_videos.setOnClickListener {
                bottomHelpVideo?.let {
                    activity?.let { it1 ->
                        HelpVideoNavigator.openHelpVideo(it1, it)
                    }
                }
            }
        }
    }

    private fun setupSearchView() {
        // Paints the SearchView's inner plate white, found by its id.
        val searchPlate = search_view.findViewById(R.id.search_plate) as View
        searchPlate.setBackgroundColor(resources.getColor(R.color.white))
        search_view.setOnSearchClickListener {
            tv_search.visibility = View.GONE
        }

        search_view.setOnCloseListener {
            tv_search.visibility = View.VISIBLE
            // Returning false lets SearchView run its own close handling after the label is shown
            // again.
            false
        }

        search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting adds nothing, since results already follow each text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Empty text runs a search only while the view has a width, that is after layout,
                // so a query cleared before the SearchView is measured sends no search. Any
                // non-empty text always searches.
                if (TextUtils.isEmpty(newText)) {
                    if (search_view.width > 0) {

                        searchCourses(newText)
                    }
                } else {
                    searchCourses(newText)
                }
                return true
            }
        })
    }

    /**
     * Fills a new adapter with one CoursesTabFragment per tab. It reuses a fragment the child
     * fragment manager already holds under the adapter's tag for that tab name and creates one
     * otherwise.
     */
    private fun setupTabs(tabs: ArrayList<TabModel>) {
        tabsAdapter = CoursesPagerAdapter(childFragmentManager)
        tabId = arguments?.getString("PARAM_TAB_ID")

        tabs.forEach {
            var fragment = CoursesPagerAdapter.findFragment(
                    childFragmentManager,
                    view_pager_video_store.id,
                    tabsAdapter!!.getFragmentTag(it.getTabName())
            ) as CoursesTabFragment?
            if (fragment == null) fragment = CoursesTabFragment.newInstance(it)
            tabsAdapter!!.addFragment(fragment, it.getTabName())
        }

        view_pager_video_store.adapter = tabsAdapter
        // Keeps every tab page alive when off screen; for example, four tabs give a limit of four.
        view_pager_video_store.offscreenPageLimit = tabsAdapter!!.count

        tab_layout_video_store.setupWithViewPager(view_pager_video_store)

        // Tab change listener for analytics
        view_pager_video_store.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Logs the tab only when both name and category are non-null, swallowing any error. It
            // then loads that tab's store if the tab is not yet marked visible.
            override fun onPageSelected(position: Int) {
                try {
                    val eventParams = HashMap<String, Any>()
                    tabs[position].getTabName()?.let {
                        eventParams["tabName"] = it
                        tabs[position].getTabCategory()?.let {
                            eventParams["tabCategory"] = it
                            AnalyticsHelper.logTabSelected(activity!!, eventParams)
                        }
                    }
                } catch (e: Exception) {

                }
                if (tabsAdapter?.getItem(position) is CoursesTabFragment) {
                    val tabFragment = tabsAdapter?.getItem(position) as CoursesTabFragment
                    if (!tabFragment.isFragmentVisible()) tabFragment.loadStore()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        setupSearchView()

        // select the tab whose category matches the requested one
        tabs.forEachIndexed { idx, it ->
            if (it.getTabCategory() == tabId) {
                // When several tabs match, the last one wins; with no match the pager stays on its
                // current page.
                view_pager_video_store.currentItem = idx
            }
        }
    }

    override fun loadStore() {
        ScreenTracker.tagScreen("SCREEN_STORE")
        // presenter is lateinit and set in injectAndSetupView, so a call before injection only
        // tags the screen.
        if (this::presenter.isInitialized) {
            presenter.fetchStoreTabs()
            presenter.fetchSurveyHash(activity)
            setFragmentVisible(true)
        }
    }

    override fun showTabs(tabs: ArrayList<TabModel>?) {
        // Parsed as (tabs?.size ?: 0) >= 1, so a null or empty list shows the no-content state.
        if (tabs?.size ?: 0 >= 1) {
            ll_no_content.visibility = View.GONE
            ll_no_connection.visibility = View.GONE

            tab_layout_video_store.visibility = View.VISIBLE
            view_pager_video_store.visibility = View.VISIBLE

            setupTabs(tabs ?: arrayListOf())
        } else {
            ll_no_content.visibility = View.VISIBLE
            ll_no_connection.visibility = View.GONE

            tab_layout_video_store.visibility = View.GONE
            view_pager_video_store.visibility = View.GONE
        }

        // Asks for the survey hash in both branches, on top of the request loadStore already made.
        presenter.fetchSurveyHash(activity)
    }

    /**
     * Runs once the presenter is attached. loadStore is called here only for fragments created
     * with the API flag that are not already marked visible.
     */
    override fun injectAndSetup(view: View?) {
        searchLayout = view?.findViewById(R.id.layout_search)
        searchLayout?.setOnClickListener {
            onSearchClicked()
        }

        setupHelpVideos()
        if (presenter.shouldShowHelpContent())
            tv_sub_title.visibility = View.VISIBLE
        else
            tv_sub_title.visibility = View.GONE
        // load data if work is to be performed
        if (toPerformApiWork && !isFragmentVisible())
            loadStore()
    }

    private fun injectAndSetupView(view: View) {
        // Injection must come first because attachView and injectAndSetup use the lateinit
        // presenter.
        getComponent().inject(this@VideoStoreFragment)
        presenter.attachView(this@VideoStoreFragment)
        injectAndSetup(view)
    }

    private fun openSurvey(smCode: String) {

        // Builds the survey URL from the hash and the user info JSON. The task fetches this same
        // URL, and it is handed to the feedback fragment.
        var finalUrl = SMNetworkUtils.buildURL(smCode, buildUserInfoJson())

        object : RetrieveSPageTask() {
            override fun onPostExecute(data: JSONObject?) {
                try {
                    var status: JSONObject?
                    var html: String

                    if (data != null) {
                        // A missing key throws JSONException. It is caught, so no activity starts
                        // and ValmeraApplication.surveyFragment keeps its previous value.
                        status = data.getJSONObject(surveyStatusKey)
                        html = data.getString(HTML)

                        // The survey activity starts only when the collector is open and the
                        // store is still shown. Every other path that gets past the JSON reads
                        // clears ValmeraApplication.surveyFragment.
                        if (!status.getBoolean(collectorClosedKey)) {
                            ValmeraApplication.surveyFragment = SMFeedbackFragment.newInstance(finalUrl, html, true)
                            activity?.let {
                                it.startActivity(Intent(it, SMSurveyActivity::class.java)
                                        .putExtra("PARAM_SURVEY_MONKEY_HASH", smCode)
                                        .putExtra("PARAM_SURVEY_MONKEY_SCREEN", "COURSE"))
                            }
                        } else {
                            ValmeraApplication.surveyFragment = null
                        }
                    } else {
                        ValmeraApplication.surveyFragment = null
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }.execute(finalUrl)
    }

    /**
     * Forwards the query only to the fragment of the current page. Before tabs exist, getItem on a
     * null adapter yields null and nothing happens; other errors are logged instead of thrown.
     */
    fun searchCourses(query: String) {
        try {
            val currentTabSelected = view_pager_video_store.currentItem
            if (tabsAdapter?.getItem(currentTabSelected) is CoursesTabFragment) {
                val fragment = tabsAdapter?.getItem(currentTabSelected) as CoursesTabFragment
                fragment.searchCourses(query)
            }
        } catch (e: Exception) {
            AppUtils.logException(e)
        }
    }

    /**
     * Hides the tabs and the no-content view so only the connection message shows.
     */
    override fun showNoConnection(message: String) {
        ll_no_connection.visibility = View.VISIBLE
        tv_no_connection_msg.text = message
        ll_no_content.visibility = View.GONE

        tab_layout_video_store.visibility = View.GONE
        view_pager_video_store.visibility = View.GONE
    }

    override fun checkSurveyHash(hash: String) {
        // Trimming drops characters up to and including space from both ends, so a hash of only
        // whitespace or control characters is ignored. A survey also needs API level 21 or newer
        // and approval from shouldShowSurvey.
        if (hash.trim { it <= ' ' }.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (presenter.shouldShowSurvey(hash)) {
                    openSurvey(hash)
                }
            }
        }
    }
}
