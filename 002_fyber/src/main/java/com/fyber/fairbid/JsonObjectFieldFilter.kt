/*
 * Matches reflected fields whose declared type is exactly JSONObject; fields declared as a
 * subclass do not match.
 */
package com.fyber.fairbid

import java.lang.reflect.Field
import org.json.JSONObject

internal object JsonObjectFieldFilter : Function1<Field, Boolean> {
    override fun invoke(field: Field): Boolean {
        return field.type.name == JSONObject::class.java.name
    }
}
