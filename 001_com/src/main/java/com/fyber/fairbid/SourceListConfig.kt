/*
 * Keeps a background and a main-thread Handler, the placements to search and the pending search
 * task, which starts at INITIAL.
 */
package com.fyber.fairbid

import android.os.Handler

internal class SourceListConfig(
    val backgroundHandler: Handler,
    val mainThreadHandler: Handler,
    val sourceList: List<TestSuitePlacement>
) {
    var loadState: SearchFilterTask = SearchFilterTask.INITIAL
}
