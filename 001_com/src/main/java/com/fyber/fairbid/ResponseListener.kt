/*
 * Told whether the server accepted a request: a response handler with listeners calls onSuccess
 * or onFailure once its response is judged.
 */
package com.fyber.fairbid

interface ResponseListener {
    fun onSuccess()
    fun onFailure()
}
