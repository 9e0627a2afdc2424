/*
 * Answers whether the app holds a permission, and carries an ApiLevelChecker for callers that
 * check run-time permissions.
 */
package app.permissions

import android.content.Context
import android.content.pm.PackageManager

class PermissionsManager(private val context: Context) {
    val apiLevelChecker = ApiLevelChecker()

    fun hasPermission(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
