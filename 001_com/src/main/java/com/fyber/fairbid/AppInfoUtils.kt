/*
 * Reads package-level facts about an app through PackageManager and ApplicationInfo. getAppVersion
 * and isLaunchable catch every exception and fall back to "0" and false. getFirstInstallTime has
 * no catch, so a PackageManager exception reaches its caller. isDebuggable masks the application
 * flags with FLAG_DEBUGGABLE.
 */
package com.fyber.fairbid

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import com.fyber.fairbid.internal.Logger

import java.util.Locale

internal object AppInfoUtils {

    /**
     * @param context The application context
     * @return The current app version **<versionName> (<versionCode>)**
     */
    fun getAppVersion(context: Context): String =
        try {
            // Flags of 0 ask only for the basic PackageInfo fields of the calling app's own
            // package.
            val packageInfo = with(context) {
                packageManager.getPackageInfo(packageName, 0)
            }

            val versionName = packageInfo.versionName
            val versionCode = packageInfo.versionCode

            // Locale.ENGLISH keeps the digits ASCII whatever the device locale. For example,
            // versionName "2.1" with code 40 gives "2.1 (40)", and a null versionName prints as
            // "null".
            String.format(Locale.ENGLISH, "%s (%d)", versionName, versionCode)
        } catch (e: Exception) {
            // Any failure is logged at debug level and the caller receives "0" instead of a
            // version string.
            Logger.debug("Unable to get the version", e)
            "0"
        }


    /**
     * @param packageName The package name from the application expected
     * @return true or false if there is an **Activity** with **action_main** and **category_launcher**
     *          filter in the application's manifest. If there is a launcher activity, it means that
     *          the user can launch the application from it's own launcher
     */
    fun isLaunchable(packageName: String, context: Context) =
        try {
            val packageManager = with(context) { packageManager }
            val launch = packageManager.getLaunchIntentForPackage(packageName)
            // Both checks must pass: a package with no launch intent, or whose intent resolves to
            // no default activity, counts as not launchable.
            launch != null &&
                    packageManager.queryIntentActivities(launch, PackageManager.MATCH_DEFAULT_ONLY)
                        .isNotEmpty()
        } catch (e: Exception) {
            false
        }

    /**
     * @param context The application context
     * @return The first time the package was installed, represented by a timestamp.
     */
    fun getFirstInstallTime(context: Context) = context
        .packageManager
        .getPackageInfo(context.packageName, 0)
        .firstInstallTime

    /** Returns the debuggable state of the application. */
    fun isDebuggable(context: Activity) =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
