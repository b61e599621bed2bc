/*
 * Binds the batches list it was given to item_batch rows and passes row taps to the listener.
 * updateList changes that same list object, so a caller that holds the batches reference sees
 * every change. Each update redraws all rows.
 */
package co.valmera.app.ui.tutor.home.batcheslist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.lynde.lfrnc.R
import co.valmera.app.data.model.batchV2.BatchesListingModel
import kotlinx.android.synthetic.main.item_batch.view.*

/** The tutor's batches, a row each with the batch's name and code; tapping a row opens the batch. */
class BatchListAdapter(
    private val context: Context?,
    val batches: ArrayList<BatchesListingModel.BatchNew>
) : RecyclerView.Adapter<BatchListAdapter.ViewHolder>() {

    // Row taps here always pass join as false, and this adapter never calls onBatchJoinClicked.
    interface BatchClickListener {
        fun onBatchClicked(batch: BatchesListingModel.BatchNew, join: Boolean)
        fun onBatchJoinClicked(batch: BatchesListingModel.BatchNew, join: Boolean)
    }

    var listener: BatchClickListener? = null

    /** A first page (clickedTab) replaces the rows; a further page goes below them. */
    fun updateList(list: List<BatchesListingModel.BatchNew>?, clickedTab: Boolean?) {
        // Only true clears the rows; null or false appends. For example, with 10 rows showing, a
        // second page of 10 gives 20 rows.
        if (clickedTab == true) batches.clear()
        // A null list leaves the rows as they are, or empty if they were just cleared.
        list?.let { batches.addAll(it) }
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_batch, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val batch = batches[position]
        holder.itemView.tv_batch_name.text = batch.name
        holder.itemView.tv_batch_code.text = batch.batchCode
        /**
         * The listener is read at tap time, so one set after binding still gets taps; while it is
         * null, taps do nothing.
         */
        holder.itemView.setOnClickListener { listener?.onBatchClicked(batch, false) }
    }

    override fun getItemCount() = batches.size
}
