package com.fyber.fairbid

import java.lang.reflect.Field

internal object WebViewFieldFilter : (Field) -> Boolean {
    /**
     * The match ignores case, so type names containing "webview" in any casing pass.
     */
    override fun invoke(field: Field) = field.type.name
        .contains("webview", ignoreCase = true)
}
