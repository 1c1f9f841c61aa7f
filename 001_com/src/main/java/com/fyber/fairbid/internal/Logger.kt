/*
 * The SDK's log front: every part logs through it. Messages go to LogRouter, which picks the
 * sink, and only while logging is enabled (enableLogs, or a debuggable app once init has run);
 * errors and warnings are always passed on.
 */
package com.fyber.fairbid.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import com.fyber.fairbid.LogRouter
import java.util.Locale

object Logger {
    @Volatile
    private var enabled = false

    @JvmStatic
    fun init(context: Context) {
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            enabled = true
        }
    }

    @JvmStatic
    fun setDebugLogging(enabled: Boolean) {
        this.enabled = enabled
    }

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun debug(message: String?) {
        if (enabled) LogRouter.debug(message.toString())
    }

    @JvmStatic
    fun debug(message: () -> String) {
        if (enabled) LogRouter.debug(message())
    }

    @JvmStatic
    fun info(message: String?) = debug(message)

    @JvmStatic
    fun trace(message: String?, throwable: Throwable) = debug("$message\n${throwable.stackTraceToString()}")

    @JvmStatic
    fun trace(throwable: Throwable) = debug(throwable.stackTraceToString())

    @JvmStatic
    fun debug(message: String?, throwable: Throwable) = trace(message, throwable)

    @JvmStatic
    fun debug(message: String?, vararg args: Any?) {
        format(message.toString(), *args)
    }

    @JvmStatic
    fun format(format: String, vararg args: Any?) = debug(String.format(Locale.ENGLISH, format, *args))

    @JvmStatic
    fun warn(message: String?) = LogRouter.warning(message.toString())

    @JvmStatic
    fun error(message: String?) = LogRouter.error(message.toString())

    @JvmStatic
    fun error(message: String?, throwable: Throwable?) =
        error(if (throwable == null) message else "$message\n${throwable.stackTraceToString()}")
}
