/*
 * The outcome of checking a parsed auction response: valid, or invalid with the message that says
 * which part is missing.
 */
package com.fyber.fairbid

sealed class ResponseValidationResult(val isValid: Boolean, val errorMessage: String)

class ResponseValidationSuccess : ResponseValidationResult(true, "")

class MessageFailure(message: String) : ResponseValidationResult(false, message)
