package app.common.download

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentManager

/** Offline downloads of course videos (live classes, content and downloads: issue 9). */
class DownloadManager(private val context: Context) {

    class DownloadConfig(val wifiOnly: Boolean)

    fun isDownloaded(uri: Uri): Boolean = false

    fun startDownload(fragmentManager: FragmentManager, name: String?, uri: Uri, extension: String, config: DownloadConfig, showDialog: Boolean) {
    }
}
