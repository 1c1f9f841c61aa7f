/*
 * Supplies the custom parameters a publisher attaches to its requests.
 */
package com.fyber.fairbid

interface CustomParamsProvider {
    fun provideParams(): Map<String, Any>
}
