/*
 * Robolectric tests for the tutor's batches tab inside HomeActivity, run against a stub server
 * rule built for "tutor". start() launches home, waits for the BatchesFragment view and its first
 * page, and the helpers search, read names and open a batch through the fragment's own widgets.
 * Recorder replaces the fragment's presenter to log each fetchBatches call while passing every
 * call on, so tests can check which fetches paging and search trigger. Results from batch details
 * and batch creation are fed back with receiveResult, and reloads are checked by row count and the
 * count label.
 */
package co.valmera.app.ui.tutor.home.batcheslist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.lynde.lfrnc.R
import co.valmera.app.StubServerRule
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.batchV2.BatchesListingModel
import co.valmera.app.ui.home.HomeActivity
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment
import co.valmera.app.waitFor
import lib.app.common.ui.tutor.home.batches.BatchesView
import lib.app.common.ui.tutor.home.batches.MvpPresenter
import lib.app.common.utils.events.RefreshBatchesEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class BatchesFragmentTest {
    /**
     * The rule is built for "tutor"; the guest test writes a different signin_user before start().
     */
    @get:Rule
    val server = StubServerRule("tutor")

    /**
     * Set by start() and reused by the helpers that read started intents and deliver results.
     */
    private lateinit var home: HomeActivity

    /** Counts the fragment's fetches on their way to the program's presenter. */
    class Recorder(private val real: MvpPresenter<BatchesView>) : MvpPresenter<BatchesView> by real {
        /**
         * Each entry is "firstPage query sortKey"; a null query would print null, so "false
         * createdAt" with two spaces means an empty query.
         */
        val fetches = mutableListOf<String>()
        /**
         * Only fetchBatches is overridden; isFetching and the other members go to the wrapped
         * presenter, so waits on the recorder see the real fetching state.
         */
        override fun fetchBatches(firstPage: Boolean, query: String?, sortKey: String, type: Int) {
            fetches += "$firstPage $query $sortKey"
            real.fetchBatches(firstPage, query, sortKey, type)
        }
    }

    /** Starts the launcher and waits for the batches tab's first answer. */
    private fun start(intent: Intent? = null): BatchesFragment {
        home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        // The fragment must have a view before its widgets can be read.
        waitFor("batches tab") { home.supportFragmentManager.fragments.any { it is BatchesFragment && it.view != null } }
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<BatchesFragment>().first()
        // Guests get no adapter, so a null adapter also ends the wait; otherwise the first page
        // holds 10 rows.
        waitFor("first page") { fragment.adapter == null || fragment.adapter.itemCount == 10 }
        return fragment
    }

    private fun BatchesFragment.names() = adapter.batches.map { it.name }

    private fun BatchesFragment.search(query: String, rows: Int) {
        // Passing false sets the text without submitting, so any fetch comes from the fragment
        // reacting to the typed text.
        svBatches.setQuery(query, false)
        // Waits until the row count matches and no fetch is running, so the list has settled.
        waitFor("search $query") { adapter.itemCount == rows && !presenter.isFetching() }
    }

    private fun BatchesFragment.openFirstBatch(): Intent {
        recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Batch details is started for a result, so the intent comes from the for-result queue and
        // can be handed back to receiveResult.
        return shadowOf(home).nextStartedActivityForResult.intent
    }

    @Test
    fun tutorPagesThroughBatchesOpensOneAndAddsOne() {
        // The tab extra given to home travels on to the details intent below.
        val fragment = start(Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java)
            .putExtra("param_open_tab", "students"))
        assertEquals("24 BATCHES", fragment.tv_batch_count.text.toString())
        assertEquals("Gravitation Test Series", fragment.names()[0])
        assertEquals("How to manage batches", fragment.ll_help_videos.findViewById<TextView>(R.id.tv_help_text).text)
        fragment.ll_help_videos.performClick()
        assertEquals("https://www.youtube.com/watch?v=batches01", shadowOf(home).nextStartedActivity.dataString)

        // scrolling to the end fetches the next page while there are more, then stops
        val recorder = Recorder(fragment.presenter).also { fragment.presenter = it }
        // Pages of 10 out of 24 batches: the first scroll loads rows 11 to 20, the second loads
        // the last 4, and the third finds no more, so the count stays at 24.
        for (rows in listOf(20, 24, 24)) {
            fragment.recyclerView.scrollToPosition(fragment.adapter.itemCount - 1)
            waitFor("$rows rows") { fragment.adapter.itemCount == rows && !recorder.isFetching() }
        }
        // Two fetches, both not the first page and with an empty query; the third scroll made
        // none.
        assertEquals(listOf("false  createdAt", "false  createdAt"), recorder.fetches)

        fragment.recyclerView.scrollToPosition(0)
        // After scrolling back, the test waits until the first row is bound again before clicking
        // it.
        waitFor("first row") { fragment.recyclerView.findViewHolderForAdapterPosition(0) != null }
        val details = fragment.openFirstBatch()
        assertEquals(BatchDetailsActivity::class.java.name, details.component?.className)
        assertEquals("PHY3024", details.getStringExtra("PARAM_BATCH_CODE"))
        assertEquals("students", details.getStringExtra("param_open_tab"))
        // The default is true, so false proves the extra is set.
        assertEquals(false, details.getBooleanExtra("PARAM_OPEN_TAB_JOIN", true))
        // A cancelled result leaves the list as it is.
        shadowOf(home).receiveResult(details, Activity.RESULT_CANCELED, null)

        shadowOf(home).clickMenuItem(R.id.action_add_batch)
        val create = shadowOf(home).nextStartedActivityForResult.intent
        // The create screen receives the current total, 24.
        assertEquals(24, create.getIntExtra("TOTAL_BATCH_COUNT", -1))
        val createBatch = Robolectric.buildActivity(CreateBatchActivity::class.java, create).setup().get()
        createBatch.findViewById<EditText>(R.id.et_batch_name).setText("Fluid Mechanics")
        createBatch.findViewById<View>(R.id.bt_create_batch).performClick()
        // The create screen finishes itself once the batch is saved.
        waitFor("batch created") { createBatch.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(createBatch).resultCode)
        // Passing OK back to home reloads the list, which now counts 25 with the new batch first.
        shadowOf(home).receiveResult(create, Activity.RESULT_OK, null)
        waitFor("list reloaded") { fragment.tv_batch_count.text.toString() == "25 BATCHES" }
        assertEquals("Fluid Mechanics", fragment.names()[0])

        // 25 batches fill the plan (batchLimit 25): the upgrade sheet instead of the create screen
        shadowOf(home).clearNextStartedActivities()
        shadowOf(home).clickMenuItem(R.id.action_add_batch)
        waitFor("upgrade sheet") { fragment.childFragmentManager.findFragmentByTag(UpgradeProTutorFragment.TAG) != null }
        // No activity was started; only the sheet appears.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun guestGetsSignUpAndFreeStudyMaterial() {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("signin_user", "guest").commit()
        val fragment = start()
        // For a guest the sign-up views show, sorting is hidden and the fragment has no adapter at
        // all.
        assertEquals(View.VISIBLE, fragment.btSignUp.visibility)
        assertEquals(View.VISIBLE, fragment.tv_signUp_label1.visibility)
        assertEquals(View.GONE, fragment.ll_sort_type.visibility)
        assertNull(fragment.adapter)

        fragment.btSignUp.performClick()
        val signUp = shadowOf(home).nextStartedActivity
        assertEquals("UTIL_BOTTOMSHEET", signUp.getStringExtra("PARAM_SCREEN"))
        assertEquals("signup", signUp.getStringExtra("PARAM_ONE"))
        assertEquals(4, signUp.getIntExtra("PARAM_USER_TYPE", 0))
        fragment.tv_free_study_material.performClick()
        assertEquals("SCREEN_MATERIAL", shadowOf(home).nextStartedActivity.getStringExtra("PARAM_SCREEN"))
    }

    @Test
    fun searchWaitsForTypingToPauseAndCountLabelFollowsTheTotal() {
        val fragment = start()
        val recorder = Recorder(fragment.presenter).also { fragment.presenter = it }
        // Tapping the search area opens the search view first.
        fragment.view!!.findViewById<View>(R.id.layout_search).performClick()
        // Three quick prefixes followed by "optics" produce one fetch, for "optics" as a first
        // page, so typing fast does not fetch each prefix.
        listOf("o", "op", "opt").forEach { fragment.svBatches.setQuery(it, false) }
        fragment.search("optics", 1)
        assertEquals(listOf("true optics createdAt"), recorder.fetches)
        // One result uses the singular label; zero and larger counts use the plural.
        assertEquals("1 BATCH", fragment.tv_batch_count.text.toString())

        fragment.search("zzz", 0)
        assertEquals("No batch found", fragment.tv_no_batch_text.text.toString())
        assertEquals(View.VISIBLE, fragment.ll_no_batches.visibility)
        assertEquals("0 BATCHES", fragment.tv_batch_count.text.toString())

        // Called directly with a null total, the count label is hidden instead of showing a
        // number.
        fragment.showBatches(BatchesListingModel.TotalBatchesNew(null, arrayListOf()), true)
        assertEquals(View.GONE, fragment.tv_batch_count.visibility)
    }

    @Test
    fun sortMenuSetsKeyAndLabelAndPullToRefreshResetsBoth() {
        val fragment = start()
        fragment.ll_sort_type.performClick()
        // Choosing batch name reorders the list and relabels the sort.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.sort_option_batch_name, 0)
        waitFor("by name") { fragment.names()[0] == "Board Exam Revision" }
        assertEquals("Batch name", fragment.tv_sort_type.text.toString())

        // the layout is already refreshing when it calls its listener
        val layout = fragment.swipe_refresh_layout
        // isRefreshing is set first to match the layout's state when a swipe fires; the listener
        // is read by reflection from the private mListener field and called directly.
        layout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("refreshed") { !layout.isRefreshing }
        // Refreshing returns to creation order and to the Recently added label.
        assertEquals("Gravitation Test Series", fragment.names()[0])
        assertEquals("Recently added", fragment.tv_sort_type.text.toString())
    }

    @Test
    fun batchDetailsResultAndBusEventReloadTheWholeList() {
        val fragment = start()
        fragment.search("optics", 1)
        // A cancelled result from details triggers no reload, so the search result stays.
        shadowOf(home).receiveResult(fragment.openFirstBatch(), Activity.RESULT_CANCELED, null)
        waitFor { !fragment.presenter.isFetching() }
        assertEquals(listOf("Optics Revision"), fragment.names())
        // Result code 12322 makes the fragment reload the whole list, back to the first page of 10
        // rows with tvSearch visible.
        shadowOf(home).receiveResult(fragment.openFirstBatch(), 12322, null)
        waitFor("reloaded after details") { fragment.adapter.itemCount == 10 }
        assertEquals(View.VISIBLE, fragment.tvSearch.visibility)

        fragment.search("optics", 1)
        // RefreshBatchesEvent on the bus has the same effect as that result.
        ValmeraApplication.getInstance().eventBus.send(RefreshBatchesEvent())
        waitFor("reloaded on the bus event") { fragment.adapter.itemCount == 10 }
    }
}
