package com.fyber.fairbid

import java.lang.reflect.Field

internal object WebViewFieldFilter : (Field) -> Boolean {
    /**
     * The match is case-sensitive, so only type names containing lowercase "webview" pass.
     */
    override fun invoke(field: Field) = field.type.name
        .contains("webview")
}
