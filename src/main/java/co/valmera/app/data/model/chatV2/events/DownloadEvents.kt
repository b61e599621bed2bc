/*
 * Two socket event payloads: a download's nullable id, and a deleted flag.
 */
package co.valmera.app.data.model.chatV2.events

class DownloadSocketEvent(val id: String?)

class DownloadUpdateSocketEvent(val isDeleted: Boolean)
