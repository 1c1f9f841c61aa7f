/*
 * Writes one debug log line made of a tag and a message, built in the string builder the caller
 * passes in.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger

object LogHelper {
    @JvmStatic
    fun log(builder: StringBuilder, tag: String, message: String) {
        Logger.debug(builder.append(tag).append(message).toString())
    }
}
