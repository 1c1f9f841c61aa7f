/*
 * Holds an error code and its message as an immutable value with data-class equality.
 */
package com.fyber.fairbid

data class ErrorConfiguration(
    val errorCode: Int,
    val errorMessage: String
)
