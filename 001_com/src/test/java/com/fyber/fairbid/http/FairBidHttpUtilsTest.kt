/*
 * Checks that urlBuilder adds a scheme and an encoded query to a scheme-relative URL, and that
 * joined headers are looked up without regard to case.
 */
package com.fyber.fairbid.http

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidHttpUtilsTest {
    @Test
    fun urlBuilderAddsQueryAndSchemeToARelativeUrl() {
        // The space in "1 2" is encoded as %20, and the query keeps the map's insertion order.
        val url = FairBidHttpUtils.urlBuilder("//config.example.test/mediate", linkedMapOf("app_id" to "1 2", "hash" to "h"), "https")
        assertEquals("https://config.example.test/mediate?app_id=1%202&hash=h", url.toString())
    }

    @Test
    fun headersAreJoinedAndLookedUpWithoutCase() {
        val headers = FairBidHttpUtils.concatenateListIntoString(mapOf("Content-Type" to listOf("a", "b")))
        assertEquals("a,b", headers["content-type"])
        assertEquals("", FairBidHttpUtils.getContentType(mapOf("Content-Type" to listOf(""))))
    }
}
