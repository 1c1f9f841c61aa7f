/*
 * Holds a parameter map as a CustomParamsProvider whose provideParams always throws
 * NullPointerException.
 */
package com.fyber.fairbid

class CustomParams(val customParams: Map<String, Any>) : CustomParamsProvider {
    @Throws(NullPointerException::class)
    override fun provideParams(): Map<String, Any> {
        throw NullPointerException()
    }
}
