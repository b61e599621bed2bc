package app.videostore.home.course.coupons

import android.content.Context
import app.course.overview.TextRowsAdapter
import app.ui.content.ContentHelper
import co.valmera.app.data.model.videostore.content.ContentBaseModel

/** The free content items of a course. */
class CouponAdapter(
    private val context: Context, items: ArrayList<Any>, private val contract: CouponViewContract,
    private val isPurchased: Boolean, private val isTutor: Boolean, private val courseId: Int
) : TextRowsAdapter<Any>(items, { (it as? ContentBaseModel)?.name }) {

    /** What a content row asks the screen to do. */
    interface CouponViewContract {
        fun openContent()
        fun openContent(contentBaseModel: ContentBaseModel)
        fun openFile(contentBaseModel: ContentBaseModel)
        fun playContent(contentBaseModel: ContentBaseModel)
        fun downloadContent(contentBaseModel: ContentBaseModel, isRemove: Boolean)
        fun onContentClicked(contentBaseModel: ContentBaseModel, isEnrolled: Boolean)
        fun onContentBound(contentBaseModel: ContentBaseModel)
    }

    private var contentHelper: ContentHelper? = null

    fun setContentHelper(contentHelper: ContentHelper?) {
        this.contentHelper = contentHelper
    }
}
