/*
 * Function object that returns a class's declared fields through reflection.
 */
package com.fyber.fairbid

import java.lang.reflect.Field

internal object DeclaredFieldsGetter : (Class<*>) -> Array<out Field> {
    override fun invoke(p1: Class<*>): Array<out Field> =
        p1.declaredFields
}
