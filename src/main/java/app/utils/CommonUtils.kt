package app.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import permissions.core.Permission
import timber.log.Timber

object CommonUtils {
    @JvmStatic
    fun logException(e: Exception) = Timber.e(e)

    /** The permissions of the given Android permission names; names the app never asks for are left out. */
    @JvmStatic
    fun getPermissionEnums(vararg permissions: String): Array<Permission> =
        permissions.mapNotNull { Permission.fromValue(it) }.toTypedArray()

    /**
     * The clip label is "link", and the new clip replaces whatever the clipboard held.
     */
    @JvmStatic
    fun copyToClipboard(context: Context, text: String) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", text))
}
