/*
 * ReflectionUtils' field and method lookups in the receiver form in which the ad-activity metadata
 * extractor calls them. The string and JSON maps hold only non-null values of those types.
 */
package com.fyber.fairbid

import java.lang.reflect.Field
import java.lang.reflect.Method
import org.json.JSONObject

internal fun Class<*>.getFieldsInHierarchy(filter: (Field) -> Boolean): List<Field> =
    ReflectionUtils.getFieldsInHierarchy(this, filter)

internal fun getFieldValue(fieldName: String, o: Any?): Any? = ReflectionUtils.getFieldValue(fieldName, o)

internal fun getFieldsMap(filter: (Field) -> Boolean, o: Any): Map<Field, Any?> = ReflectionUtils.getFieldsMap(filter, o)

@Suppress("UNCHECKED_CAST")
internal fun Any.getStringFieldsMap(): Map<Field, String> =
    ReflectionUtils.getStringFieldsMap(this) as Map<Field, String>

@Suppress("UNCHECKED_CAST")
internal fun Any.getJsonObjectFieldsMap(): Map<Field, JSONObject> =
    ReflectionUtils.getJsonObjectFieldsMap(this) as Map<Field, JSONObject>

internal fun Class<*>.findMethodInHierarchy(methodName: String): Method? =
    ReflectionUtils.findMethodInHierarchy(this, methodName)

@Suppress("UNCHECKED_CAST")
internal fun Any.getFilteredFieldValues(
    fieldFilter: (Field) -> Boolean,
    instanceFilter: (Any) -> Boolean
): Map<Field, Any> =
    ReflectionUtils.getFilteredFieldValues(this, fieldFilter) { it != null && instanceFilter(it) } as Map<Field, Any>

internal fun Class<*>.isWebViewClass(): Boolean = ReflectionUtils.isWebViewClass(this)
