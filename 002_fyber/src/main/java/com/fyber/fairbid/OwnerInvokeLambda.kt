/*
 * Wraps a CrashReportUtils in a no-argument function whose invoke calls its run method.
 */
package com.fyber.fairbid

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class OwnerInvokeLambda(
    val owner: CrashReportUtils
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        owner.run()
    }
}
