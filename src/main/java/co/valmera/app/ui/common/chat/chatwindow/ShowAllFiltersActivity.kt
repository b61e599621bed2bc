/*
 * Loads the chat filters once and lists either their batches or their courses as checkboxes. The
 * passed selection is copied into `selected`, and each check or uncheck edits that copy through
 * `onFilterItemChecked`. Injection has to run before the request, because the request uses
 * `dataManager`. The request's subscription lives in `disposables`, which `onDestroy` disposes.
 */
package co.valmera.app.ui.common.chat.chatwindow

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.data.DataManager
import app.ui.chat.recipientfilter.RecipientFilterBottomSheet
import app.utils.rx.SchedulerProvider
import co.lynde.lfrnc.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.filters.UserType
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_show_all_filters.*
import javax.inject.Inject

/**
 * Every batch (EXTRA_TYPE 1) or course (2) of the recipient filter, those in SELECTED_IDS checked. Done
 * returns RESULT_OK with the changed selection in SELECTED_IDS.
 */
class ShowAllFiltersActivity : AppCompatActivity(), FilterCheckboxAdapter.OnFilterCheckedListener {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    /**
     * Stays empty until the filters arrive. The adapter reports positions into this list, so it is
     * set just before the adapter that reports them.
     */
    var items: List<UserType> = emptyList()
    /**
     * The working selection, keyed by `UserType` id, so checking an item twice still leaves one
     * entry.
     */
    lateinit var selected: HashMap<Int, UserType>
    private val disposables = CompositeDisposable()

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_filters)
        (application as ValmeraApplication).component.inject(this)
        // A missing extra gives 1, which means batches. Any value other than 1 shows courses.
        val type = intent.getIntExtra(RecipientFilterBottomSheet.extraType, 1)
        // A copy: the sheet's selection changes only when this one is returned.
        selected = HashMap(intent.getSerializableExtra(RecipientFilterBottomSheet.selectedIdsExtra) as HashMap<Int, UserType>)
        all_filters_list.layoutManager = LinearLayoutManager(this)
        done_button.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra(RecipientFilterBottomSheet.selectedIdsExtra, selected))
            finish()
        }
        // The request runs on the io scheduler and delivers on ui, so the adapter is built on the
        // main thread.
        disposables.add(dataManager.getChatFilters(dataManager.getAccessToken())
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                items = if (type == 1) it.batches else it.courses
                // The adapter gets the current selection so chosen items show checked, and it
                // reports changes back to this activity.
                all_filters_list.adapter = FilterCheckboxAdapter(this, items, type, true, this) { true }.apply { setSelectedItems(selected) }
            }, {
                // A `RetrofitException` shows its own message. Every other failure shows the
                // default error text.
                Toast.makeText(this, (it as? RetrofitException)?.errorMessage ?: getString(R.string.api_default_error), Toast.LENGTH_LONG).show()
            }))
    }

    override fun onFilterItemChecked(pos: Int, type: Int, isSelected: Boolean) {
        // For example, checking position 2 whose item has id 17 stores 17 → that item, and
        // unchecking it removes key 17.
        if (isSelected) selected[items[pos].id] = items[pos] else selected.remove(items[pos].id)
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
