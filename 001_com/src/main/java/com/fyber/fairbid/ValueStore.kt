/*
 * The key-value configuration store under the name the 3.54.0-era sections extend; Java sections
 * extend it too, so it is a class of its own rather than another name for ParameterStore.
 */
package com.fyber.fairbid

open class ValueStore : ParameterStore()
