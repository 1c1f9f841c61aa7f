/*
 * Creates the one IgniteManager the one-DT id lookup shares and holds it in cachedManager. The
 * manager is wired to the Ignite service callback, which requests credentials with the app's
 * package name and the SHA-256 of its signing certificate, to the credentials callback that hands
 * the answer back to the manager, and to a logger adapter; all three log through the given logger.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.pm.PackageManager
import com.welsavel.ignite.authenticator.IgniteManager
import java.security.MessageDigest

internal object IgniteManagerFactory {
    @Volatile
    var cachedManager: IgniteManager? = null

    @JvmStatic
    fun createManager(context: Context, logger: OdtRetrieverLogger): IgniteManager {
        logger.logDebug("(calling) instantiating IgniteManager")

        val packageName = context.packageName
        // Any failure gives an empty signature instead of throwing.
        val appSignature: String = try {
            @Suppress("DEPRECATION")
            val signature = context.packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()
            val digest = MessageDigest.getInstance("SHA-256").digest(signature!!.toByteArray())
            digest.joinToString("") { String.format("%02x", it) }
        } catch (e: Exception) {
            ""
        }

        val credentialsCallback = IgniteCredentialsCallback(logger)
        val serviceCallback = IgniteServiceCallback(logger, packageName, appSignature, credentialsCallback)
        return IgniteManager(context, IgniteLoggerAdapter(logger), false, serviceCallback).also {
            // The credentials callback is built before the manager, so it gets the manager here.
            credentialsCallback.igniteManager = it
        }
    }
}
