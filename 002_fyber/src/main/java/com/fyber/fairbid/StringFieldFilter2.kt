/*
 * Field filter accepting only fields whose declared type is exactly String.
 */
package com.fyber.fairbid

import java.lang.reflect.Field

object StringFieldFilter2 : (Field) -> Boolean {
    override fun invoke(field: Field) = field.type.name == "java.lang.String"
}
