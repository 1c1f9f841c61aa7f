/*
 * A reflection filter that accepts only fields of the primitive int type; boxed Integer fields
 * fail.
 */
package com.fyber.fairbid

import java.lang.reflect.Field

internal object IntFieldFilter : (Field) -> Boolean {
    override fun invoke(field: Field) = field.type.name == "int"
}
