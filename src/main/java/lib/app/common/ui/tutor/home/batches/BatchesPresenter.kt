package lib.app.common.ui.tutor.home.batches

import app.data.DataManager
import app.utils.enums.UserType
import app.utils.rx.SchedulerProvider
import co.valmera.app.data.model.jwplayer.HelpVideoData
import com.google.gson.JsonParser
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Loads the signed-in tutor's batches page by page from the server and answers the list's questions
 * from the saved session: guest or not, help videos, add permission and the plan's batch limit.
 */
class BatchesPresenter @Inject constructor(
    private val dataManager: DataManager,
    private val schedulerProvider: SchedulerProvider
) : MvpPresenter<BatchesView> {

    private var view: BatchesView? = null
    private val disposables = CompositeDisposable()
    /**
     * Set when a fetch starts and reset when it succeeds or fails.
     */
    private var fetching = false
    /**
     * The last page loaded, counted from 1; it is 0 before any page.
     */
    private var page = 0
    private var loadedCount = 0
    private var totalCount = 0

    /** All of the tutor's batches, as the last fetch without a search counted them. */
    private var tutorBatchCount = 0

    override fun onAttach(view: BatchesView) {
        this.view = view
        // Only guests get the sign-up labels on attach.
        if (isGuestUser()) loadGuestState()
    }

    override fun onDetach() {
        // This uses clear, not dispose, so the presenter can be attached again and take new
        // fetches.
        disposables.clear()
        view = null
    }

    override fun isGuestUser() = dataManager.getUserType() == UserType.GUEST.value

    /** A guest of an organisation with a content store is offered its free study material. */
    override fun loadGuestState() {
        view?.showSignUpLabels(dataManager.isContentStoreFeature())
    }

    override fun fetchBatches(firstPage: Boolean, query: String?, sortKey: String, type: Int) {
        // A first page drops any fetch in flight, so an older page cannot land after the new first
        // page.
        if (firstPage) disposables.clear()
        // The page number is fixed before the call. page itself moves only on success, so a failed
        // next page is asked for again.
        val next = if (firstPage) 1 else page + 1
        fetching = true
        view?.startRefreshing()
        disposables.add(
            dataManager.getBatches(dataManager.getAccessToken(), next, PAGE_SIZE, query, sortKey)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ batches ->
                    fetching = false
                    page = next
                    // For example, a first page of 10 gives 10, and a next page of 4 then gives
                    // 14.
                    loadedCount = (if (firstPage) 0 else loadedCount) + (batches.batchList?.size ?: 0)
                    // Without a server total, the loaded count is used, so hasMoreBatches turns
                    // false.
                    totalCount = batches.totalBatchesCount ?: loadedCount
                    // A search counts only its matches, so it must not replace the full count that
                    // the batch limit is checked against.
                    if (query.isNullOrEmpty()) tutorBatchCount = totalCount
                    view?.stopRefreshing()
                    view?.showBatches(batches, firstPage)
                }, { error ->
                    fetching = false
                    view?.stopRefreshing()
                    view?.showMessage(error.message)
                })
        )
    }

    override fun isFetching() = fetching

    override fun hasMoreBatches() = loadedCount < totalCount

    override fun getHelpVideos(): List<HelpVideoData> = dataManager.getHelpVideos()

    override fun isHelpVideosEnabled() = dataManager.getHelpVideos().isNotEmpty()

    override fun hasAddBatchPermission() =
        dataManager.getUserType() == UserType.TUTOR.value && dataManager.hasPermission("ADD_BATCH")

    /** The tutor's plan (upgradeToProModel, saved at sign-in) sets the batch limit; without a plan there is no room. */
    override fun canCreateMoreBatches(): Boolean {
        // No saved plan, a non-object or no batchLimit gives a limit of 0.
        val limit = dataManager.getUpgradeToProJson()?.let { JsonParser.parseString(it) }
            ?.takeIf { it.isJsonObject }?.asJsonObject?.get("batchLimit")?.asInt ?: 0
        // For example, a limit of 5 with 5 batches counted gives false. Before any unsearched
        // fetch, the count is 0.
        return tutorBatchCount < limit
    }

    companion object {
        /**
         * Sent as the page size with every fetch.
         */
        const val PAGE_SIZE = 10
    }
}
