/*
 * The default value provider of a configuration map whose entries inherit from one parent: any key
 * the map lacks resolves to the parent itself (or to the caller's default without a parent).
 */
package com.fyber.fairbid

class ParentConfigDefaultProvider(private val parent: Any?) : ParameterStore() {

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: String, default: T): T = (parent as T?) ?: default
}
