/*
 * Provides RecyclerView adapters for the course overview, all built on one base that shows each
 * item as a single padded TextView whose text comes from a lambda. Subclasses add behaviour in
 * bind, mostly a click listener that hands the tapped item to a listener interface given to the
 * constructor. Contents are swapped through replace, which changes the very list passed to the
 * constructor.
 */
package app.course.overview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.data.model.videostore.course.CourseFooterModel
import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.data.model.videostore.overview.CouponPriceDetail
import co.valmera.app.data.model.videostore.overview.CouponsModel

/** A list of one-line rows; each adapter says what its row shows and does. */
open class TextRowsAdapter<T>(val items: MutableList<T>, private val text: (T) -> CharSequence?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    /**
     * Every row is a bare TextView padded in raw pixels, 32 at the sides and 16 at the top and
     * bottom. No layout is inflated, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 16, 32, 16) }) {}

    /**
     * The text is set before bind runs, so a subclass can restyle the row or add a click listener
     * on top of it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = text(items[position])
        // Holders are recycled, so bind must set every property it touches on every call, as
        // RecipientAdapter does for the typeface and background.
        bind(holder.itemView as TextView, items[position], position)
    }

    open fun bind(view: TextView, item: T, position: Int) {}

    /**
     * Empties and refills the constructor's list in place, so the caller's list changes too. A
     * null list leaves it empty.
     */
    fun replace(list: List<T>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }
}

class CouponsListAdapterContract(context: Context, list: ArrayList<CouponsModel>, private val listener: CouponsListListener) :
    TextRowsAdapter<CouponsModel>(list, { it.coupon?.code }) {

    interface CouponsListListener {
        fun onCouponFetched(couponsModel: CouponsModel)
        fun redeemCoupon(couponsModel: CouponsModel)
    }

    /** Tapping a coupon applies it; one still to redeem is redeemed first. */
    override fun bind(view: TextView, item: CouponsModel, position: Int) = view.setOnClickListener {
        // A coupon counts as still to redeem when it carries a redeemId.
        if (item.coupon?.redeemId != null) listener.redeemCoupon(item) else listener.onCouponFetched(item)
    }

    fun showCoupons(list: List<CouponsModel>) = replace(list)

    /** The next page of coupons, after those shown. */
    fun setCoupons(list: List<CouponsModel>?) {
        // Appends without clearing, unlike showCoupons. A null page adds nothing but still redraws
        // the whole list.
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }
}

class PriceDetailsContract(list: ArrayList<CouponsModel>, private val listener: PriceDetailsListener) :
    TextRowsAdapter<CouponsModel>(list, { it.coupon?.code }) {

    interface PriceDetailsListener {
        fun showPriceBreakdown(couponsModel: CouponsModel)
    }

    /** Tapping a coupon shows its price rows. */
    override fun bind(view: TextView, item: CouponsModel, position: Int) =
        view.setOnClickListener { listener.showPriceBreakdown(item) }

    fun showDetails(list: List<CouponsModel>?) = replace(list)

    // Behaves the same as showDetails: both replace the whole list.
    fun updateDetails(list: List<CouponsModel>?) = replace(list)
}

/**
 * Each row reads "label: value"; for example, label Discount with value 50 shows "Discount: 50".
 */
class PriceBreakdownAdapter(list: ArrayList<CouponPriceDetail>) :
    TextRowsAdapter<CouponPriceDetail>(list, { "${it.label}: ${it.value}" }) {

    fun setPriceDetails(list: List<CouponPriceDetail>) = replace(list)
}

/** The overview's footer cards; a card with a course opens it. */
class CourseSelectionListener(items: ArrayList<CourseFooterModel>, private val listener: Listener) :
    TextRowsAdapter<CourseFooterModel>(items, { "${it.title}\n${it.text ?: ""}" }) {

    interface Listener {
        fun onCodeSelected(index: Int, code: String?)
        fun onCourseClicked(course: CourseBaseModel)
    }

    // A card without a course ignores taps.
    override fun bind(view: TextView, item: CourseFooterModel, position: Int) =
        view.setOnClickListener { item.course?.let { listener.onCourseClicked(it) } }

    fun updateList(list: ArrayList<CourseFooterModel>) = replace(list)

    // Redraws only the row at position, using the item already stored there.
    fun onCourseSelected(position: Int, courseList: CourseListModel.CourseList) = notifyItemChanged(position)
}

/**
 * One of the row kinds RecipientAdapter tells apart by type.
 */
class SectionHeaderItem(val title: String)

class RecipientItem(val name: String)

/**
 * Has no text, so its row is an empty band painted light grey.
 */
class DividerItem

/** The rows of the video-restriction and preview sheet: section headers, texts and dividers. */
class RecipientAdapter(items: ArrayList<Any>) : TextRowsAdapter<Any>(items, {
    /**
     * Any other item, including DividerItem, gets null text, so its row shows nothing.
     */
    when (it) {
        is SectionHeaderItem -> it.title
        is RecipientItem -> it.name
        else -> null
    }
}) {
    // Both properties are reset for every row because a recycled view keeps the previous row's
    // typeface and background.
    override fun bind(view: TextView, item: Any, position: Int) {
        view.setTypeface(null, if (item is SectionHeaderItem) Typeface.BOLD else Typeface.NORMAL)
        view.setBackgroundColor(if (item is DividerItem) Color.LTGRAY else Color.TRANSPARENT)
    }
}
