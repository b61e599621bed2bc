package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.lynde.lfrnc.R
import co.valmera.app.data.model.chatV2.filters.UserType

/**
 * Check boxes for the options of one filter section (type 0 recipients, 1 batches, 2 courses), checked
 * when the selected map holds them. Unless showAllItems, only the first PREVIEW_COUNT options show: the
 * rest are on the section's "view all" screen. A click reaches the listener only while enabledCallback
 * says the section is enabled.
 */
class FilterCheckboxAdapter(
    private val context: Context,
    private val items: List<UserType>,
    private val type: Int,
    private val showAllItems: Boolean,
    private val listener: OnFilterCheckedListener,
    @JvmField val enabledCallback: EnabledCallback
) : RecyclerView.Adapter<FilterCheckboxAdapter.ViewHolder>() {

    /**
     * The caller's map is kept, not copied, so later changes to it show on the next bind.
     */
    private var selectedItems: Map<Int, UserType> = emptyMap()

    fun setSelectedItems(selectedItems: HashMap<Int, UserType>) {
        this.selectedItems = selectedItems
        notifyDataSetChanged()
    }

    /**
     * E.g. in preview, five options show three and two options show both.
     */
    override fun getItemCount() = if (showAllItems) items.size else minOf(items.size, PREVIEW_COUNT)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter_checkbox, parent, false) as CheckBox)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.checkBox.text = items[position].name
        // Checked by id alone, matching how UserType defines equality.
        holder.checkBox.isChecked = selectedItems.containsKey(items[position].id)
    }

    inner class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox) {
        init {
            checkBox.setOnClickListener {
                // The position indexes items, the same list the listener was built from.
                if (enabledCallback.isEnabled()) listener.onFilterItemChecked(bindingAdapterPosition, type, checkBox.isChecked)
                // The box always ends up showing the map, not the tap: it changes only once the
                // listener updates the map and setSelectedItems runs, so a tap on a disabled
                // section is undone.
                checkBox.isChecked = selectedItems.containsKey(items[bindingAdapterPosition].id)
            }
        }
    }

    fun interface EnabledCallback {
        fun isEnabled(): Boolean
    }

    interface OnFilterCheckedListener {
        fun onFilterItemChecked(pos: Int, type: Int, isSelected: Boolean)
    }

    companion object {
        /**
         * The number of options a section shows before its "view all" screen.
         */
        const val PREVIEW_COUNT = 3
    }
}
