package app.permissions

import android.os.Build

class ApiLevelChecker {
    /** From API 23 on, dangerous permissions are granted at run time. */
    fun needsRuntimePermissions() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}
