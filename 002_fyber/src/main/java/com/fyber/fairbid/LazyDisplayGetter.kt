/*
 * Exposes the holder's lazily created auto-request controller as a no-argument function.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.LazyHolder

internal class LazyDisplayGetter(
    private val holder: LazyHolder
) : () -> AutoRequestController {
    override fun invoke(): AutoRequestController = holder.autoRequestController.value
}
