package app.utils

import android.net.Uri

/**
 * The v query parameter wins; without it, the last path segment is used.
 */
object VideoUrlUtils {
    /** The YouTube video id of a watch or short link. */
    @JvmStatic
    fun getVideoId(url: String?): String? =
        url?.let { Uri.parse(it).getQueryParameter("v") ?: Uri.parse(it).lastPathSegment }
}
