/*
 * Organization settings delivered with login: id, code, feature switches, a YouTube key, lists of
 * features, modules and permissions, help videos, and toolbar items.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.jwplayer.HelpVideoData

class OrganizationDetails(
    val orgId: Int,
    val orgCode: String?,
    val isContentStoreFeature: Boolean,
    val isStoreEnabled: Boolean,
    val isGroupStudyEnabled: Boolean,
    val isWatermarkActive: Boolean,
    val youtubeKey: String?,
    val features: List<String>?,
    val modules: List<String>?,
    val permissions: List<String>?,
    val helpVideos: ArrayList<HelpVideoData>?,
    val toolbarItems: List<ToolbarItem>?
) {
    /**
     * A data class, so equals compares deeplink and title; DeeplinkModel has no equals of its own,
     * so two items match only when they share the same deeplink instance or both have none.
     */
    data class ToolbarItem(val deeplink: DeeplinkModel?, val title: String?)
}
