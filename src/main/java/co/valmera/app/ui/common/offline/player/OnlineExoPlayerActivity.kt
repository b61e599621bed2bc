/*
 * A `PlainActivity` whose companion builds its start intent, holding the content model and a
 * source number.
 */
package co.valmera.app.ui.common.offline.player

import android.content.Context
import android.content.Intent
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.PlainActivity

class OnlineExoPlayerActivity : PlainActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, contentBaseModel: ContentBaseModel, source: Int) =
            Intent(context, OnlineExoPlayerActivity::class.java).putExtra("PARAM_CONTENT_MODEL", contentBaseModel)
                .putExtra("PARAM_SOURCE", source)
    }
}
