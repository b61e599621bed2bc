/*
 * Each start command runs one download. The URL comes from the intent's bundle and is fetched with
 * the saved token. The body is written to files/receipts under the URL's last path segment, and a
 * notification whose id is the start id reports the result. Each start ends by calling stopSelf
 * with its own startId, either straight away when there is no URL or in notify once the download
 * has succeeded or failed.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import co.lynde.lfrnc.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Downloads a payment receipt (param_bundle { param_download_url }) from the server into the app's files
 * (files/receipts) and tells the user in a notification.
 */
class DownloadPaymentReceiptService : Service() {

    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, a missing bundle or a missing key all give null here.
        val url = intent?.getBundleExtra("param_bundle")?.getString("param_download_url")
        if (url == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val dataManager = (application as ValmeraApplication).component.dataManager()
        // The file is written inside map, so the disk write runs on the io thread along with the
        // download; mkdirs creates the receipts folder on first use. For example, a URL ending in
        // /r/42.pdf is saved as files/receipts/42.pdf. On failure, only a RetrofitException
        // supplies the notification text; any other error leaves the text null.
        disposables.add(dataManager.downloadFile(dataManager.getAccessToken(), url)
            .map { body -> File(filesDir, "receipts/${Uri.parse(url).lastPathSegment}").apply { parentFile?.mkdirs(); writeBytes(body.bytes()) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ notify(getString(R.string.receipt_downloaded), it.name, startId) },
                { notify(getString(R.string.receipt_not_downloaded), (it as? RetrofitException)?.errorMessage, startId) }))
        return START_NOT_STICKY
    }

    private fun notify(title: String, text: String?, startId: Int) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not add a second channel, so calling this on every notify is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationChannel("receipts", getString(R.string.receipts), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Using startId as the notification id gives each download its own notification rather
        // than replacing the previous one.
        manager.notify(startId, NotificationCompat.Builder(this, "receipts").setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(title).setContentText(text).build())
        stopSelf(startId)
    }

    override fun onDestroy() {
        // Disposing stops any download still running when the service is destroyed.
        disposables.dispose()
        super.onDestroy()
    }
}
