package com.fyber.fairbid

import com.mbridge.msdk.foundation.entity.CampaignEx

import java.lang.reflect.Field
import java.lang.reflect.ParameterizedType

/**
 * Matches fields whose generic type has [CampaignEx] as its first type argument, such as
 * `List<CampaignEx>` or `ArrayList<CampaignEx>`.
 */
internal object CampaignExFieldFilter : (Field) -> Boolean {
    /**
     * Non-parameterized fields give false. Only the first type argument is checked, so
     * `Map<CampaignEx, String>` matches, but `List<out CampaignEx>` (a wildcard) does not.
     */
    override fun invoke(field: Field): Boolean {
        return (field.genericType as? ParameterizedType)?.let {
            it.actualTypeArguments?.get(0) == CampaignEx::class.java
        } ?: false
    }
}
