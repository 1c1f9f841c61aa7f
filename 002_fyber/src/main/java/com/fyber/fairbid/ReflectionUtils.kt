/*
 * Reads fields and finds methods by reflection, turning lookup failures into null.
 * collectFieldsRecursively walks a class and its superclasses with a given field source and
 * filter, and getFieldValuesByFilter pairs the fields it finds with their values on one object.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import java.lang.reflect.Field
import java.lang.reflect.Method

internal object ReflectionUtils {

    @JvmStatic
    @Suppress("SwallowedException", "UNCHECKED_CAST")
    fun <T> getStaticFieldValue(className: String, fieldName: String): T? {
        // Reads a field declared on the named class itself with a null receiver; the unchecked
        // cast defers any type mismatch to the caller. A missing class or field, or denied access,
        // yields null, with a stack trace only when logging is enabled.
        return try {
            Class.forName(className).run {
                getDeclaredField(fieldName).apply { isAccessible = true }
            }.get(null) as T?
        } catch (cnfException: ClassNotFoundException) {
            if (Logger.isEnabled()) {
                cnfException.printStackTrace()
            }
            null
        } catch (iaeException: IllegalAccessException) {
            if (Logger.isEnabled()) {
                iaeException.printStackTrace()
            }
            null
        } catch (nsfException: NoSuchFieldException) {
            if (Logger.isEnabled()) {
                nsfException.printStackTrace()
            }
            null
        }
    }

    @JvmStatic
    fun getFieldValue(fieldName: String, obj: Any?): Any? {
        if (obj == null) return null
        val objClass: Class<out Any> = obj.javaClass
        var field: Field? = null
        try {
            // Only fields declared on the object's runtime class are found; an inherited name
            // throws NoSuchFieldException and null is returned.
            field = objClass.getDeclaredField(fieldName)
            field.isAccessible = true
            runCatching {
                val modifiersField = Field::class.java.getDeclaredField("accessFlags")
                modifiersField.isAccessible = true
            }
        } catch (exception: NoSuchFieldException) {
            if (Logger.isEnabled()) {
                exception.printStackTrace()
            }
            field = null
        } catch (exception: IllegalAccessException) {
            if (Logger.isEnabled()) {
                exception.printStackTrace()
            }
            field = null
        }

        if (field == null) {
            return null
        }

        try {
            return field[obj]
        } catch (exception: IllegalAccessException) {
            if (Logger.isEnabled()) {
                exception.printStackTrace()
            }
        }

        return null
    }

    @JvmStatic
    internal fun getFieldValuesByFilter(
        filter: (Field) -> Boolean,
        managerInstance: Any
    ): Map<Field, Any?> {
        // Each field is read by name on managerInstance, and entries whose value is null,
        // including failed lookups, are dropped.
        return managerInstance.javaClass.run {
            collectFieldsRecursively(
                this,
                DeclaredFieldsGetter,
                filter
            )
        }.associateWith { handler ->
            getFieldValue(handler.name, managerInstance)
        }.filter { myEntry -> myEntry.value != null }
    }

    @JvmStatic
    @Suppress("SwallowedException")
    fun findMethodInHierarchy(classToInspect: Class<out Any?>, methodName: String): Method? {
        // Without parameter types, only zero-argument methods match. On failure the inline
        // onFailure lambda returns the superclass search directly; past the root getOrNull gives
        // null. Example: a method declared on B, searched from subclass C, fails on C and is found
        // on B.
        return runCatching { classToInspect.getDeclaredMethod(methodName) }
            .onFailure {
                if (classToInspect.superclass != null) return findMethodInHierarchy(
                    classToInspect.superclass,
                    methodName
                )
            }
            .getOrNull()
    }

    @JvmStatic
    fun collectFieldsRecursively(
        c: Class<out Any?>?, componentRetriever: (Class<*>) -> Array<Field>, filter: (Field) -> Boolean
    ): List<Field> {
        if (c == null) return emptyList()
        // Fields of c come first, then each superclass's in order, ending where the superclass is
        // null.
        return componentRetriever(c).filter(filter) + collectFieldsRecursively(
            c.superclass,
            componentRetriever,
            filter
        )
    }
}
