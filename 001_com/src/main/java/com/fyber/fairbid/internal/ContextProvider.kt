/*
 * Contract for storing a Context and reading it back as optional or required.
 */
package com.fyber.fairbid.internal

import android.content.Context

internal interface ContextProvider {
    fun updateContext(context: Context)
    val applicationContext: Context?
    fun requireContext(): Context
}
