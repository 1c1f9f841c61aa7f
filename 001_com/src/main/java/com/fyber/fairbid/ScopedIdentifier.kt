/*
 * Pairs an identifier string with the scope it belongs to.
 */
package com.fyber.fairbid

internal class ScopedIdentifier(
    val id: String,
    val scope: String
)
