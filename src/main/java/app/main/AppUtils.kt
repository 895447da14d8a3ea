/*
 * Looks up the app's own version code from the package manager, returning 0 for a null context or
 * an unknown package name.
 */
package app.main

import android.content.Context
import android.content.pm.PackageManager

object AppUtils {

    /**
     * 获取应用的版本号，获取失败时为 0
     */
    fun getAppVersionCode(context: Context?): Long {
        if (context == null) {
            return 0
        }
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }
}
