package app.ui.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Space after each item: horizontal and vertical, in pixels. */
class SpaceItemDecoration(private val horizontal: Int, private val vertical: Int) : RecyclerView.ItemDecoration() {
    /**
     * Only the right and bottom offsets are set. For example, (8, 0) puts 8px after each item and
     * nothing before the first.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) =
        outRect.set(0, 0, horizontal, vertical)
}
