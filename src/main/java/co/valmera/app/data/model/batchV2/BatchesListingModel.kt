package co.valmera.app.data.model.batchV2

/** The tutor's batches as the server lists them. */
class BatchesListingModel {

    /**
     * Every field may be null; a batch can come without id, code or name.
     */
    class BatchNew(val batchId: Int?, val batchCode: String?, val name: String?)

    /** One page of the list; totalBatchesCount counts every batch the search finds. */
    class TotalBatchesNew(val totalBatchesCount: Int?, val batchList: ArrayList<BatchNew>?)
}
