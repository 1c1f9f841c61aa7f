/*
 * Builds the IgniteManager used by the Ignite authenticator adapter. createManager hashes the
 * app's first signing certificate with SHA-256 into lowercase hex, then passes that hash and the
 * package name into an authentication handler. It links the new manager back to the auth callback,
 * because the callback is created before the manager exists. manager is a volatile holder for the
 * instance, and createManager does not set it.
 */
package com.fyber.fairbid

import android.content.Context
import android.content.pm.PackageManager

import com.welsavel.ignite.authenticator.IgniteManager

import java.security.MessageDigest

internal object IgniteManagerProvider {
    @Volatile
    var manager: IgniteManager? = null

    @JvmStatic
    fun createManager(
        context: Context,
        adapter: IgniteAuthenticatorAdapter
    ): IgniteManager {
        adapter.parent.logger.log("(calling) instantiating IgniteManager")

        val packageManager = context.packageManager
        val packageName = context.packageName

        // Any failure falls back to an empty hash rather than stopping creation, including the
        // case where there are no signatures and signature!! throws.
        val appSignatureHash : String = try {
            val pkgInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            )
            val signature = if (pkgInfo.signatures.isNotEmpty()) {
                pkgInfo.signatures[0]
            } else {
                null
            }

            val hexString = StringBuilder()
            val md = MessageDigest.getInstance("SHA-256")
            md.update(signature!!.toByteArray())
            val hash: ByteArray = md.digest()

            for (aHash in hash) {
                // Masking with 0xff reads the byte as unsigned, and the zero pad keeps two digits
                // per byte: byte -1 gives "ff" and byte 10 gives "0a".
                val hex = Integer.toHexString(0xff and aHash.toInt())
                if (hex.length == 1) hexString.append("0")
                hexString.append(hex)
            }
            hexString.toString()
        } catch (e: Exception) {
            ""
        }

        val igniteAuthCallback = IgniteAuthCallback(adapter)
        val baseHandler = IgniteAuthenticationHandler(
            adapter,
            packageName,
            appSignatureHash,
            igniteAuthCallback,
            RespondWithPermissions()
        )

        return IgniteManager(
            context,
            IgniteLogger(adapter),
            false,
            baseHandler
        ).also {
            // Set after construction, because the callback had to exist before the handler and
            // manager that use it.
            igniteAuthCallback.igniteManager = it
        }
    }
}
