/*
 * Reads values out of objects and classes through Java reflection, including private fields, which
 * are made accessible first. The lookup helpers log a stack trace when logging is on and return
 * null or an empty result instead of throwing. Field collection walks from the given class up
 * through each superclass and keeps subclass fields ahead of superclass fields. Each value is then
 * read by name through getFieldValue, and null results are dropped. The type checks compare class
 * names as strings.
 */
package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger

import java.lang.reflect.Field
import java.lang.reflect.Method

import org.json.JSONObject

internal object ReflectionUtils {
    /**
     * Gets the static value of a field in a class. Will return null if the class is not found, the field is not found,
     * or the value is not accessible.
     *
     * @param className the name of the class to get the field from
     * @param fieldName the name of the field to get the value of
     * @return the value of the field or null
     */
    fun getStaticFieldValue(className: String, fieldName: String): Any? {
        var classType: Class<*>?

        try {
            classType = Class.forName(className)
            val declaredField = classType.getDeclaredField(fieldName)
            // Access checks are turned off so that private static fields can be read; passing null
            // to get works because the field is static.
            declaredField.isAccessible = true
            return declaredField.get(null)
        } catch (ex: ClassNotFoundException) {
            if (Logger.isEnabled()) {
                ex.printStackTrace()
            }
        } catch (ex: IllegalAccessException) {
            if (Logger.isEnabled()) {
                ex.printStackTrace()
            }
        } catch (ex: NoSuchFieldException) {
            if (Logger.isEnabled()) {
                ex.printStackTrace()
            }
        }

        return null
    }

    /**
     * getDeclaredField only sees fields declared on classType itself, not those it inherits.
     */
    fun getDeclaredFieldOrNull(
        classType: Class<*>,
        fieldName: String,
    ): Field? {
        try {
            val declaredField = classType.getDeclaredField(fieldName)
            declaredField.isAccessible = true
            runCatching {
                val accessFlagsField = Field::class.java.getDeclaredField("accessFlags")
                accessFlagsField.isAccessible = true
            }

            return declaredField
        } catch (ex: NoSuchFieldException) {
            if (Logger.isEnabled()) {
                ex.printStackTrace()
            }
        } catch (ex: IllegalAccessException) {
            if (Logger.isEnabled()) {
                ex.printStackTrace()
            }
        }

        return null
    }

    /**
     * Gets a field's value from instance Object [o]
     *
     * @param fieldName the field's name
     * @param o the object to get the field from
     * @return the field's value if it can be read, null otherwise
     */
    fun getFieldValue(fieldName: String, o: Any?): Any? {
        if (o == null) {
            return null
        }
        // The lookup uses the runtime class of o, so a field that this class does not declare
        // itself yields null here.
        val field = getDeclaredFieldOrNull(o.javaClass, fieldName)
        return field?.let {
            try {
                return@let field.get(o)
            } catch (iae: IllegalAccessException) {
                if (Logger.isEnabled()) {
                    iae.printStackTrace()
                }
            }
            return@let null
        }
    }

    fun getJsonObjectFieldsMap(o: Any): LinkedHashMap<Field, Any?> {
        return getFieldsMap(
            filter = ::isJsonObjectField,
            o = o
        )
    }

    fun getStringFieldsMap(o: Any): LinkedHashMap<Field, Any?> {
        return getFieldsMap(
            filter = ::isStringField,
            o = o
        )
    }

    internal fun getFieldsMap(
        filter: (Field) -> Boolean,
        o: Any
    ): LinkedHashMap<Field, Any?> =
        getFieldsInHierarchy(o.javaClass, filter)
            .associateWith { readFieldValue(it, o) }
            .filterTo(LinkedHashMap<Field, Any?>()) { it.value != null }

    private fun readFieldValue(field: Field, o: Any): Any? =
        try {
            getDeclaredFieldOrNull(field.declaringClass, field.name)?.get(o)
        } catch (iae: IllegalAccessException) {
            if (Logger.isEnabled()) {
                iae.printStackTrace()
            }
            null
        }

    /**
     * Looks up a declared method by name in the class and its superclasses, returning null if it is missing
     */
    fun findMethodInHierarchy(
        aClass: Class<*>,
        methodName: String
    ): Method? = runCatching { aClass.getDeclaredMethod(methodName) }
        .onFailure {
            // Each failed lookup moves one superclass up, and reaching the top of the hierarchy
            // returns null. Because getDeclaredMethod gets no parameter types, only methods that
            // take no arguments are matched.
            val superclass = aClass.superclass ?: return null
            return findMethodInHierarchy(superclass, methodName)
        }.getOrNull()

    internal fun getFieldsInHierarchy(
        aClass: Class<*>?,
        filter: (Field) -> Boolean
    ): List<Field> =
        collectComponentsInHierarchy(
            aClass,
            ::getDeclaredFieldsOf,
            filter
        )

    private fun <T> collectComponentsInHierarchy(
        aClass: Class<*>?,
        componentRetriever: (Class<*>) -> Array<T>,
        filter: (T) -> Boolean
    ): List<T> = aClass?.let {
        // The class's own matches come first and its superclass's matches are appended after them,
        // so the order runs from subclass to base.
        componentRetriever(aClass)
            .filter(filter) +
            collectComponentsInHierarchy(it.superclass, componentRetriever, filter)
    } ?: emptyList()

    fun getFilteredFieldValues(
        o: Any?,
        fieldFilter: (Field) -> Boolean,
        instanceFilter: (Any?) -> Boolean,
    ): Map<Field, Any?> = o?.let {
        // Null values are removed before instanceFilter runs, so instanceFilter never receives
        // null; if o is null, the result is an empty map.
        getFieldsInHierarchy(o.javaClass) { matchesFilter(fieldFilter, it) }
            .associateWith { field -> readFieldValue(field, o) }
            .filterValues { it != null }
            .filterValues(instanceFilter)
    } ?: emptyMap()

    /**
     * checks if the inheritance of the provided class corresponds to a WebView class
     */
    fun isWebViewClass(aClass: Class<*>?): Boolean = aClass != null &&
            (aClass.name == "android.webkit.WebView" || isWebViewClass(aClass.superclass))

    /**
     * checks if the field type corresponds to that of a JSONObject
     */
    private fun isJsonObjectField(field: Field): Boolean =
        field.type.name == JSONObject::class.java.name

    private fun isStringField(field: Field): Boolean =
        field.type.name == String::class.java.name

    private fun getDeclaredFieldsOf(aClass: Class<*>): Array<Field> = aClass.declaredFields

    private fun matchesFilter(filterFunction: (Field) -> Boolean, field: Field): Boolean =
        filterFunction(field)
}
