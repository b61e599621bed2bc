package lib.app.common.utils.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.ui.common.DeeplinkActivity

/** Opens help videos and the app's deeplinks. */
object HelpVideoNavigator {

    @JvmStatic
    fun openHelpVideo(context: Context?, helpVideoData: HelpVideoData?) {
        // No data or no URL opens nothing.
        val url = helpVideoData?.videoUrl ?: return
        context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Opens the screen of the deeplink, for a user of the given type (null: the signed-in user's). */
    @JvmStatic
    fun openDeeplink(context: Context?, deeplinkModel: DeeplinkModel, userType: Int?) {
        // A screen that handles the deeplink itself takes it first. Any other context goes on to
        // DeeplinkActivity, and a null context opens nothing.
        if ((context as? DeeplinkHandler)?.handleDeeplink(deeplinkModel) == true) return
        context?.startActivity(
            Intent(context, DeeplinkActivity::class.java)
                .putExtra("PARAM_SCREEN", deeplinkModel.screen)
                .putExtra("PARAM_ONE", deeplinkModel.paramOne)
                .putExtra("PARAM_TWO", deeplinkModel.paramTwo)
                .putExtra("PARAM_THREE", deeplinkModel.paramThree)
                .putExtra("PARAM_SOURCE", deeplinkModel.paramSource)
                .putExtra("PARAM_USER_TYPE", userType)
        )
    }

    /** A screen that acts on some deeplinks itself (the course screen joins its live classes); true when it did. */
    interface DeeplinkHandler {
        fun handleDeeplink(deeplinkModel: DeeplinkModel): Boolean
    }
}
