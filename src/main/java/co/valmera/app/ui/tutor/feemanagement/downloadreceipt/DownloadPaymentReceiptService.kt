package co.valmera.app.ui.tutor.feemanagement.downloadreceipt

import android.app.Service
import android.content.Intent

/** Downloads a payment receipt: param_bundle { param_download_url } (live classes, content and downloads: issue 9). */
class DownloadPaymentReceiptService : Service() {
    override fun onBind(intent: Intent?) = null
}
