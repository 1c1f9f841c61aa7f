package com.fyber.fairbid.common.concurrency

@Suppress("UNCHECKED_CAST")
class VerifiableSettableFuture<V>: SettableFuture<V> {
    /**
     * Checks a value passed to [set] before the future is completed; an exception thrown
     * by [verify] completes the future exceptionally instead.
     */
    public fun interface Verifier<V>{
        @Throws(Exception::class)
        fun verify(t: V): V
    }

    @JvmField
    var verifier: Verifier<V>? = null

    public constructor(verifier: Verifier<V>?): super() {
        this.verifier = verifier
    }

    fun setVerifier(verifier: Verifier<V>?) {
        this.verifier = verifier
    }

    override fun set(value: V?): Boolean {
        return try {
            // The verifier's return value is discarded. The original value is what gets set.
            verifier?.verify(value as V);
            super.set(value)
        }catch (t: Throwable){
            super.setException(t)
        }
    }

    companion object {
        fun <V> create(): VerifiableSettableFuture<V> {
            return VerifiableSettableFuture<V>(null)
        }
    }
}
