/*
 * Encodes a nullable Boolean as 1 for true, 0 for false and -1 for null.
 */
package com.fyber.fairbid

internal object BooleanConverter {
    fun toInt(value: Boolean?) =
        if (value == true) 1
        else if (value == false) 0
        else -1
}
