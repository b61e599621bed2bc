/*
 * Lists one store tab's courses, fetched by the tab's category and the current search text.
 * `loadStore` and `searchCourses` fetch only once the view exists. `onViewCreated` runs the first
 * fetch, using whatever query was stored before. Each fetch clears the previous subscription, and
 * the view's destruction clears the current one. A tap opens the course with its id and name.
 */
package co.valmera.app.ui.common.videostore.coursestab

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import app.data.DataManager
import app.utils.rx.SchedulerProvider
import app.viewmodel.base.BaseFragment
import co.lynde.lfrnc.R
import co.valmera.app.data.model.videostore.storetabs.CourseModel
import co.valmera.app.data.model.videostore.storetabs.TabModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_courses_tab.*
import javax.inject.Inject

/** One tab of the store: the tab's courses from the server, matching the search text; a tap opens the course. */
class CoursesTabFragment : BaseFragment() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    /**
     * Cleared rather than disposed, so the fragment can subscribe again when its view is rebuilt.
     */
    private val disposables = CompositeDisposable()
    /**
     * Empty until `searchCourses` sets it. It outlives view recreation, so a rebuilt view loads
     * with the last search.
     */
    private var query = ""

    companion object {
        fun newInstance(tab: TabModel): CoursesTabFragment {
            val fragment = CoursesTabFragment()
            // The tab is kept in the arguments, so it survives recreation.
            fragment.arguments = Bundle().apply { putSerializable("PARAM_TAB", tab) }
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_courses_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection must come before `loadStore`, because the fetch uses `dataManager`.
        getComponent().inject(this)
        // The "no courses" text shows while the list has no adapter or an empty one.
        lv_courses.emptyView = tv_no_courses
        loadStore()
    }

    /** Loads the tab's courses; asked before its view exists, the view's creation loads them. */
    override fun loadStore() {
        setFragmentVisible(true)
        if (view != null) fetchCourses()
    }

    fun searchCourses(query: String) {
        this.query = query
        // Without a view the query is only stored, and `onViewCreated` uses it later.
        if (view != null) fetchCourses()
    }

    private fun fetchCourses() {
        // Relies on `newInstance` having set the tab; without it the cast fails.
        val tab = arguments?.getSerializable("PARAM_TAB") as TabModel
        // An answer to an older query would overwrite the newer one.
        disposables.clear()
        disposables.add(
            dataManager.getStoreCourses(dataManager.getAccessToken(), tab.tabCategory, query)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ courses -> showCourses(courses) }, { error ->
                    showMessage((error as? RetrofitException)?.getErrorMessage() ?: getString(R.string.api_default_error))
                })
        )
    }

    private fun showCourses(courses: List<CourseModel>) {
        lv_courses.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, courses.map {
            // Prices are in paise and use integer division, so 49999 shows as 499. A price of 0
            // shows the free label.
            it.name + "\n" + if (it.price == 0L) getString(R.string.free) else getString(R.string.course_price, it.price / 100)
        })
        // The listener captures this same list, so its positions match the adapter just set.
        lv_courses.setOnItemClickListener { _, _, position, _ ->
            startActivity(
                Intent(activity, OnlineBatchDetailActivity::class.java)
                    .putExtra("PARAM_COURSE_ID", courses[position].id)
                    .putExtra("PARAM_COURSE_NAME", courses[position].name)
            )
        }
    }

    override fun onDestroyView() {
        // Cancels a pending fetch, so no answer reaches views that are gone.
        disposables.clear()
        super.onDestroyView()
    }
}
