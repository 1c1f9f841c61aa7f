package com.fyber.fairbid.plugin.adtransparency

import javassist.CtClass

/**
 * This class is used to store the results of an amendment process.
 * Controlling class will always be nonNull when amendedClasses list is not empty.
 */
data class TransformationResult(
    val amendedClasses: List<CtClass>,
    val controllingClass: CtClass?
)
