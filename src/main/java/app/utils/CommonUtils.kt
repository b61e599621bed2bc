package app.utils

import permissions.core.Permission
import timber.log.Timber

object CommonUtils {
    @JvmStatic
    fun logException(e: Exception) = Timber.e(e)

    /** The permissions of the given Android permission names; names the app never asks for are left out. */
    @JvmStatic
    fun getPermissionEnums(vararg permissions: String): Array<Permission> =
        permissions.mapNotNull { Permission.fromValue(it) }.toTypedArray()
}
