package app.common.download

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentManager
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Offline downloads of course videos: a download fetches the file from the server into the app's files and keeps
 * the content's status (DataManager's download store); the screens hear of it on the socket event bus
 * (DownloadSocketEvent when a download is done, DownloadUpdateSocketEvent when one starts, fails or is removed).
 */
class DownloadManager(private val context: Context) {

    class DownloadConfig(val wifiOnly: Boolean)

    /**
     * The context must be the ValmeraApplication itself; any other context fails this cast.
     */
    private val application get() = context as ValmeraApplication
    private val dataManager get() = application.component.dataManager()
    /**
     * At most one download per url. An entry leaves when its download ends, fails or is removed,
     * and the result callbacks update it on the main thread.
     */
    private val running = HashMap<Uri, Disposable>()

    /** The offline copy of a url: files/downloads/<its last path segment>. */
    private fun file(uri: Uri) = File(context.filesDir, "downloads/${uri.lastPathSegment}")

    fun isDownloaded(uri: Uri): Boolean = file(uri).exists()

    fun startDownload(fragmentManager: FragmentManager, name: String?, uri: Uri, extension: String, config: DownloadConfig, showDialog: Boolean) {
        // A second start for a url already downloading does nothing.
        if (running.containsKey(uri)) return
        // the content was saved before its download starts
        val id = dataManager.getSavedContent(uri.toString())?.id.toString()
        // The whole body is read into memory and then written on the io thread; the downloads
        // folder is made first.
        running[uri] = dataManager.downloadFile(dataManager.getAccessToken(), uri.toString())
            .map { body -> file(uri).apply { parentFile?.mkdirs(); writeBytes(body.bytes()) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                running.remove(uri)
                // 3 marks the content downloaded.
                dataManager.setDownloadStatus(id, 3)
                application.socketEventBus().send(DownloadSocketEvent(id))
            }, {
                running.remove(uri)
                // null removes the status, so it reads -1 (not downloaded) again.
                dataManager.setDownloadStatus(id, null)
                application.socketEventBus().send(DownloadUpdateSocketEvent(false))
            })
        // Sent as soon as the download starts, before any result.
        application.socketEventBus().send(DownloadUpdateSocketEvent(false))
    }

    /** Stops a running download or deletes the offline copy; the content is no longer tracked. */
    fun removeDownload(uri: Uri) {
        // A disposed download runs neither callback, so its status is cleared below instead.
        running.remove(uri)?.dispose()
        file(uri).delete()
        dataManager.getSavedContent(uri.toString())?.let { dataManager.setDownloadStatus(it.id.toString(), null) }
        application.socketEventBus().send(DownloadUpdateSocketEvent(true))
    }
}
