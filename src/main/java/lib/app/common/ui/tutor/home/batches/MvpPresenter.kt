package lib.app.common.ui.tutor.home.batches

import co.valmera.app.data.model.jwplayer.HelpVideoData

/** Presenter of the tutor's batch list. */
interface MvpPresenter<V> {
    fun onAttach(view: V)
    fun onDetach()
    fun isGuestUser(): Boolean
    fun loadGuestState()

    /** firstPage: start again from the first page, else fetch the next one. */
    fun fetchBatches(firstPage: Boolean, query: String?, sortKey: String, type: Int)
    fun isFetching(): Boolean
    /**
     * True while fewer batches are loaded than the total last counted. A fetch with no server
     * total ends it.
     */
    fun hasMoreBatches(): Boolean
    fun getHelpVideos(): List<HelpVideoData>?
    fun isHelpVideosEnabled(): Boolean
    fun hasAddBatchPermission(): Boolean
    fun canCreateMoreBatches(): Boolean
}
