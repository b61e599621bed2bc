package lib.app.common.ui.tutor.home.batches

import co.valmera.app.data.model.batchV2.BatchesListingModel

/** The tutor's batch list, as its presenter drives it. */
interface BatchesView {
    fun stopRefreshing()
    fun startRefreshing()
    fun isLoading(): Boolean
    fun reloadBatches()

    /** clickedTab: the batches are a new first page, not a further page of the list. */
    fun showBatches(batchList: BatchesListingModel.TotalBatchesNew?, clickedTab: Boolean?)
    /**
     * The presenter passes true when the organisation has the content store feature.
     */
    fun showSignUpLabels(signup: Boolean)
    fun showMessage(message: String?)
}
