/*
 * Adds ad-metadata capture to the Pangle SDK's bytecode with Javassist. transform first adds
 * public accessors to the two metadata model classes: getAds and getJson go on adMetadataClassA,
 * and getAdSlot goes on adMetadataClassU. It then hooks show(Activity) in reward-package classes
 * that extend the public PAG interstitial or rewarded ad types. The inserted hook source calls
 * those accessors, so the accessor helpers must run before any hook is compiled. Each changed
 * CtClass is collected and returned to the caller.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import javassist.ClassPool
import javassist.CtClass
import javassist.CtNewMethod

class PangleInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    override val network: MediationNetwork
        get() = MediationNetwork.PANGLE

    override val classesToTransform: Set<String>
        get() = setOf(adMetadataClassU, adMetadataClassA, rewardedAd, interstitialAd)

    // Hooks show(Activity) of the ad class to capture the ad's code id and JSON metadata
    private val transformOp: CtClass.(String) -> CtClass? = { adType ->
        injectMethod(
            injectionOf = {
                val expectedMethodName = "show"
                expectedMethodName to declaredMethods.firstOrNull { it.name == expectedMethodName
                        && it.parameterTypes.size == 1
                        && it.parameterTypes[0].name == "android.app.Activity" }
            },
            code = { _ ->
                insertBefore(
                    """{
                            try {
                           // b field is com.bytedance.sdk.openadsdk.core.model.a
                           com.bytedance.sdk.openadsdk.core.model.u adMetadataU = (com.bytedance.sdk.openadsdk.core.model.u)b.getAds().get(0);
                           com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor.INSTANCE.capture(adMetadataU.getAdSlot().getCodeId(), "$adType", b.getJson());
                           } catch (Exception ignore) {}
                        }""".trimIndent().toJavassist()
                )
            }
        )
    }

    /**
     * Returns each changed class only once, because the results are gathered in a set. Metadata
     * classes are returned even when they were already injected earlier.
     */
    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableSetOf<CtClass>()

        // Only the two metadata classes are added to transformedClasses. Hooked ad classes appear
        // only in the returned list.
        injectAdMetadataA(allClassesInJar, pool)?.let { cc ->
            modifiedClasses.add(cc)
            transformedClasses.add(cc.name)
        }
        injectAdMetadataU(allClassesInJar, pool)?.let { cc ->
            modifiedClasses.add(cc)
            transformedClasses.add(cc.name)
        }

        // This guard runs before the base classes are looked up; getOrNull gives null for a class
        // missing from the pool, and subclassOf(null) is false.
        if (allClassesInJar.any { it.contains(pagInterstitialAd) || it.contains(pagRewardedAd) }) {
            val pagInterstitialAdClass = pool.getOrNull(pagInterstitialAd)
            val pagRewardedAdClass = pool.getOrNull(pagRewardedAd)

            // Class names come from jar entries. For example,
            // "com.bytedance.sdk.openadsdk.component.reward.h.class" becomes "...reward.h" before
            // it is looked up. pool[className] throws if the pool cannot find the class.
            allClassesInJar.filter { it.startsWith("com.bytedance.sdk.openadsdk.component.reward") }
                .map { it.substringBefore(".class") }
                .forEach { className ->
                    pool[className].apply {
                        // Interstitial is tested first, so a class that extends both types is
                        // hooked as interstitial. A class that extends neither type is left
                        // untouched.
                        when {
                            // A null result from transformOp adds nothing to the returned list.
                            subclassOf(pagInterstitialAdClass) -> transformOp("interstitial")?.let {
                                modifiedClasses.add(it)
                            }

                            subclassOf(pagRewardedAdClass) -> transformOp("rewarded")?.let {
                                modifiedClasses.add(it)
                            }
                        }
                    }
                }
        } else {
            logger("$TAG - Cannot inject - Rewarded or Interstitial classes not found", LogLevel.INFO)
        }

        // mutableSetOf keeps insertion order, so the returned list follows the order in which
        // classes were modified.
        return modifiedClasses.map { it }
    }

    private fun injectAdMetadataA(allClassesInJar: List<String>, pool: ClassPool): CtClass? {
        return if (allClassesInJar.any { it.contains(adMetadataClassA) }) {
            pool[adMetadataClassA].run {
                when {
                    // Javassist cannot add methods to a frozen class, so new accessors are added
                    // only while the class is still editable. Each added accessor is marked with
                    // markSnooped.
                    !isFrozen -> {
                        CtNewMethod.make("""public java.util.List getAds() { return c(); }""",
                            this).apply {
                            markSnooped()
                            addMethod(this)
                        }
                        CtNewMethod.make("""public java.lang.String getJson() { return k().toString(); }""",
                            this).apply {
                            markSnooped()
                            addMethod(this)
                        }
                        this
                    }
                    // The class is frozen here. If both marked accessors are present, the class is
                    // still returned; otherwise it falls through to the null branch.
                    declaredMethods.count { it.wasAlreadyVisited() } == 2 -> {
                        logger("$TAG - the $name was already injected", LogLevel.INFO)
                        this
                    }
                    else -> {
                        logger("$TAG - Cannot inject - '$name' is frozen", LogLevel.INFO)
                        null
                    }
                }
            }
        } else {
            logger("$TAG - Cannot inject - '$adMetadataClassA' class is not in the processed jar",
                LogLevel.WARN)
            // Null means no metadata class is returned. In that case the show hook's calls to
            // getAds and getJson have nothing to bind to in this pass.
            null
        }
    }

    private fun injectAdMetadataU(allClassesInJar: List<String>, pool: ClassPool): CtClass? {
        return if (allClassesInJar.any { it.contains(adMetadataClassU) }) {
            pool[adMetadataClassU].run {
                when {
                    // The single accessor exposes the field ab as an AdSlot. The hook reads it to
                    // obtain the code id.
                    !isFrozen -> {
                        CtNewMethod.make("""public com.bytedance.sdk.openadsdk.AdSlot getAdSlot() { return ab; }""",
                            this).apply {
                            markSnooped()
                            addMethod(this)
                        }
                        this
                    }
                    // Only one accessor is added to this class, so finding any marked method is
                    // enough to treat it as already injected.
                    declaredMethods.any { it.wasAlreadyVisited() } -> {
                        logger("$TAG - the $name was already injected", LogLevel.INFO)
                        this
                    }
                    else -> {
                        logger("$TAG - Cannot inject - '$name' is frozen", LogLevel.INFO)
                        null
                    }
                }
            }
        } else {
            logger("$TAG - Cannot inject - '$adMetadataClassU' class is not in the processed jar",
                LogLevel.WARN)
            null
        }
    }

    /**
     * These are fully qualified names in dotted form. They are matched against jar entries by
     * substring or prefix, and against the pool by exact name.
     */
    companion object {
        private const val adMetadataClassU = "com.bytedance.sdk.openadsdk.core.model.u"
        private const val adMetadataClassA = "com.bytedance.sdk.openadsdk.core.model.a"
        private const val rewardedAd = "com.bytedance.sdk.openadsdk.component.reward.h"
        private const val interstitialAd = "com.bytedance.sdk.openadsdk.component.reward.f"
        private const val pagRewardedAd = "com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd"
        private const val pagInterstitialAd = "com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd"
    }
}
