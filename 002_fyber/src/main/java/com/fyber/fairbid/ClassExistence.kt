package com.fyber.fairbid

import com.fyber.fairbid.internal.Utils

object ClassExistence {

    // The second argument only describes the checked expression in the failure message.
    @JvmStatic
    fun isClassAvailable(className: String, nameForLogging: String): Boolean {
        val classExists: Boolean? = Utils.classExists(className)
        // A null result throws instead of counting as absent, so callers only see true or false.
        return classExists ?: throw NullPointerException("$nameForLogging must not be null")
    }
}
