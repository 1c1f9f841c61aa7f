package com.fyber.fairbid

import java.lang.reflect.Field

internal object StringFieldFilter : (Field) -> Boolean {
    /**
     * Matches fields declared exactly as String, and CharSequence fields do not match.
     */
    override fun invoke(field: Field): Boolean = field.type.name == "java.lang.String"
}
