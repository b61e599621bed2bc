package app.videostore.home.course.coupons

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.content.ContentHelper
import co.lynde.lfrnc.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import lib.app.common.utils.AppConstants

/**
 * The free content items of a course: a tap plays a video, opens a file, attempts a test or opens other content;
 * a hosted video downloads for offline use, and a download in progress or done can be cancelled.
 */
class CouponAdapter(
    private val context: Context, private val items: ArrayList<Any>, private val contract: CouponViewContract,
    private val isPurchased: Boolean, private val isTutor: Boolean, private val courseId: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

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

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_free_content, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // items is typed Any, but every item must be a ContentBaseModel, or this cast throws
        // ClassCastException.
        val content = items[position] as ContentBaseModel
        // the screen fills in the content's download status
        contract.onContentBound(content)
        holder.itemView.findViewById<TextView>(R.id.tv_content_name).text = content.name
        // Listeners are set again on every bind, so a recycled row never acts on its previous
        // item.
        holder.itemView.setOnClickListener {
            // Only TEST passes isPurchased, as the enrolment flag. Any other type, including null,
            // opens as general content.
            when (content.type) {
                "VIDEO" -> contract.playContent(content)
                "FILE" -> contract.openFile(content)
                "TEST" -> contract.onContentClicked(content, isPurchased)
                else -> contract.openContent(content)
            }
        }
        val download = holder.itemView.findViewById<TextView>(R.id.tv_download)
        // Only hosted videos can be downloaded; every other row hides the download button.
        download.visibility = if (content.videoType == AppConstants.VideoType.EXO_HOSTED.type) View.VISIBLE else View.GONE
        // A status of 0 shows downloading and 3 shows downloaded; any other value offers a
        // download.
        download.text = context.getString(when (content.status) {
            0 -> R.string.downloading
            3 -> R.string.downloaded
            else -> R.string.download
        })
        // isRemove is true for status 0 and 3, so a tap cancels a running or finished download;
        // otherwise the tap starts one.
        download.setOnClickListener { contract.downloadContent(content, content.status == 0 || content.status == 3) }
    }
}
