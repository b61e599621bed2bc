/*
 * Loads the filter options and the recipients for the current selection as two parallel requests,
 * both through `load`. `load` subscribes on io, delivers on ui and keeps each subscription in
 * `disposables`. The filter button opens a sheet built from the stored lists and maps.
 * `applyFilters` replaces all eight fields and queries the recipients again. Results for the two
 * request codes the sheet uses are passed on to the last sheet opened.
 */
package co.valmera.app.ui.common.chatV2.selectrecipient

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.data.DataManager
import app.ui.chat.recipientfilter.RecipientFilterBottomSheet
import app.utils.rx.SchedulerProvider
import co.lynde.lfrnc.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_select_recipient.*
import javax.inject.Inject

/**
 * New message: lists the chat recipients the current filters select. The filter button opens
 * RecipientFilterBottomSheet, whose "view all" results arrive here first and are passed on to it, and
 * whose apply button hands the new selection back through applyFilters.
 */
class SelectRecipientActivity : AppCompatActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    /**
     * Option lists from the server's chat filters. They are empty until the first load returns.
     */
    var recipientTypes: List<UserType> = emptyList()
    var batchTypes: List<UserType> = emptyList()
    var courseTypes: List<UserType> = emptyList()
    var specialFilterTypes: List<UserType> = emptyList()
    /**
     * Current selections keyed by `UserType` id. Their keys become the id strings sent with the
     * recipient query.
     */
    var selectedRecipientMap = HashMap<Int, UserType>()
    var selectedBatchMap = HashMap<Int, UserType>()
    var selectedCourseMap = HashMap<Int, UserType>()
    var specialFilterMap = HashMap<Int, UserType>()
    /**
     * Null until the button is first pressed. Each press replaces it with a new sheet.
     */
    var filterSheet: RecipientFilterBottomSheet? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_recipient)
        (application as ValmeraApplication).component.inject(this)
        // Only the success handler enables the button, so a failed filter load leaves it disabled.
        filter_button.isEnabled = false
        filter_button.setOnClickListener {
            // The sheet opens with the lists and maps as they stand now, that is, the last applied
            // selection.
            filterSheet = RecipientFilterBottomSheet(recipientTypes, batchTypes, courseTypes, specialFilterTypes,
                selectedRecipientMap, selectedBatchMap, selectedCourseMap, specialFilterMap)
            filterSheet!!.show(supportFragmentManager, "recipient_filter")
        }
        load(dataManager.getChatFilters(dataManager.getAccessToken())) {
            recipientTypes = it.recipientTypes
            batchTypes = it.batches
            courseTypes = it.courses
            specialFilterTypes = it.specialFilters
            filter_button.isEnabled = true
        }
        // Runs alongside the filter request, not after it, so the first query goes out with no
        // selection.
        loadRecipients()
    }

    /**
     * The references are stored as given and not copied, and then the recipients reload.
     */
    fun applyFilters(
        recipientTypes: List<UserType>, batchTypes: List<UserType>, courseTypes: List<UserType>,
        specialFilterTypes: List<UserType>, selectedRecipientMap: HashMap<Int, UserType>,
        selectedBatchMap: HashMap<Int, UserType>, selectedCourseMap: HashMap<Int, UserType>,
        specialFilterMap: HashMap<Int, UserType>
    ) {
        this.recipientTypes = recipientTypes
        this.batchTypes = batchTypes
        this.courseTypes = courseTypes
        this.specialFilterTypes = specialFilterTypes
        this.selectedRecipientMap = selectedRecipientMap
        this.selectedBatchMap = selectedBatchMap
        this.selectedCourseMap = selectedCourseMap
        this.specialFilterMap = specialFilterMap
        loadRecipients()
    }

    private fun loadRecipients() {
        // Joins a map's keys with commas; for example, keys 3 and 9 give "3,9". The order follows
        // the `HashMap`, not the ids.
        val ids = { map: HashMap<Int, UserType> -> map.keys.joinToString(",") }
        // The four id strings go in this order: recipient types, batches, courses, special
        // filters.
        load(dataManager.getChatRecipients(dataManager.getAccessToken(), ids(selectedRecipientMap),
            ids(selectedBatchMap), ids(selectedCourseMap), ids(specialFilterMap))) { recipients ->
            recipients_count.text = getString(R.string.recipients_found, recipients.size)
            // Only each recipient's name is listed.
            recipients_list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, recipients.map { it.name })
        }
    }

    /**
     * The shared request helper. A success goes to `show` on the ui scheduler, and a failure shows
     * a `RetrofitException`'s message or the default error.
     */
    private fun <T : Any> load(call: Single<T>, show: (T) -> Unit) {
        disposables.add(call.subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui()).subscribe(show) {
            Toast.makeText(this, (it as? RetrofitException)?.errorMessage ?: getString(R.string.api_default_error), Toast.LENGTH_LONG).show()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code stop here after the super call.
        if (requestCode == RecipientFilterBottomSheet.batchRequestCode || requestCode == RecipientFilterBottomSheet.courseRequestCode) {
            filterSheet?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // Disposing stops pending requests from reaching the views of a destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }
}
