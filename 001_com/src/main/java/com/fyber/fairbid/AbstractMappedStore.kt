/*
 * Abstract key-value source backed by a map of any key type.
 */
package com.fyber.fairbid

abstract class AbstractMappedStore(@JvmField val map: Map<*, *>) : KeyValueSource
