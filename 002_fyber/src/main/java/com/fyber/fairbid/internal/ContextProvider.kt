/*
 * Interface for holding an Android Context that can be updated, read as nullable, or required.
 */
package com.fyber.fairbid.internal

import android.content.Context

interface ContextProvider {
    val applicationContext: Context?
    fun updateContext(context: Context)
    fun requireContext(): Context
}
