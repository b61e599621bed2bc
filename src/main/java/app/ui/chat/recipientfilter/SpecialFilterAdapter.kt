/*
 * Shows each filter as a check box whose checked state is read from the listener's map, by the
 * filter's id, on every bind and after every click. The adapter keeps no selection of its own. A
 * click is reported only while isApplyEnabled is true, and the box is then reset to match the map.
 */
package app.ui.chat.recipientfilter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.lynde.lfrnc.R
import co.valmera.app.data.model.chatV2.filters.UserType

/** Check boxes for the special filters: checked when the listener's map holds them, changed only while it allows. */
class SpecialFilterAdapter(
    private val context: Context,
    private val items: List<UserType>,
    private val listener: OnSpecialFilterCheckedListener
) : RecyclerView.Adapter<SpecialFilterAdapter.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter_checkbox, parent, false) as CheckBox)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.checkBox.text = items[position].name
        holder.checkBox.isChecked = listener.getSpecialFilterMap().containsKey(items[position].id)
    }

    inner class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox) {
        init {
            checkBox.setOnClickListener {
                if (listener.isApplyEnabled()) listener.onSpecialFilterChecked(bindingAdapterPosition, checkBox.isChecked)
                // The platform has already toggled the box, so re-reading the map undoes a refused
                // click. For example, tapping an unchecked box while apply is disabled leaves it
                // unchecked.
                checkBox.isChecked = listener.getSpecialFilterMap().containsKey(items[bindingAdapterPosition].id)
            }
        }
    }

    interface OnSpecialFilterCheckedListener {
        fun getSpecialFilterMap(): HashMap<Int, UserType>
        fun isApplyEnabled(): Boolean
        fun onSpecialFilterChecked(position: Int, isSelected: Boolean)
    }
}
