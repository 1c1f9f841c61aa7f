/*
 * Rewrites two Mintegral SDK classes with Javassist so that their code also calls a Mintegral
 * interceptor. transform handles each target class on its own. If the class name appears among the
 * jar's entries, it builds a method finder and an insertion block and passes both, with the class
 * taken from the pool, to injectMethod. Otherwise it logs a warning and skips that class. Every
 * non-null class that injectMethod returns is collected into the result.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

class MintegralInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        // The check is a substring match, so any jar entry whose name contains the class name
        // counts as present.
        if (allClassesInJar.any { it.contains(campaignUnit) }) {
            val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClass ->
                val expectedMethodName = "parseCampaignUnit"
                val method = ctClass.declaredMethods.firstOrNull {
                    // Matching the name, both parameter simple names and a return type equal to
                    // the class itself narrows the choice to one overload; if nothing matches, the
                    // pair carries a null method.
                    it.name == expectedMethodName &&
                            it.parameterTypes.size == 2 &&
                            it.parameterTypes[0].simpleName == "JSONObject" &&
                            it.parameterTypes[1].simpleName == "String" &&
                            it.returnType == ctClass
                }

                Pair(expectedMethodName, method)
            }

            // insertBefore runs the interceptor call ahead of the original body, passing the class
            // and method names as string literals along with both arguments.
            val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, clz ->
                ctMethod.insertBefore("""
                    {
                        com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor.INSTANCE.parseCampaignUnit("${clz.name}", "${ctMethod.name}", @1, @2);
                    }
                    """.trimIndent().toJavassist())
            }

            // A null result from injectMethod adds nothing, so the list holds only classes that
            // came back from it.
            injectMethod(
                pool.get(campaignUnit),
                fetchMehod = methodRetriever,
                injectBlock = injectBlock
            )?.let {
                modifiedClasses.add(it)
            }
        } else {
            logger("$TAG - Cannot inject - '$campaignUnit' class is not in the processed jar", LogLevel.WARN)
        }

        if (allClassesInJar.any { it.contains(mbRewardedVideoActivity) }) {
            // This takes the first declared method named onCreate, whatever its parameters.
            val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClass ->
                val expectedMethodName = "onCreate"
                val method = ctClass.declaredMethods.firstOrNull { it.name == expectedMethodName }

                Pair(expectedMethodName, method)
            }

            // insertAfter places the code at the end of onCreate, so it runs once the original
            // body returns normally; the branch picks which value is mapped depending on whether r
            // is null.
            val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->
                ctMethod.insertAfter(
                    """
                    if (this.r != null) {
                        com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor.INSTANCE.addInstanceIdToUnitIdMapping(this.a, this.r.getEndScreenUrl());
                    } else {
                        com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor.INSTANCE.addInstanceIdToUnitIdMapping(this.a, this.t);
                    }
                    """.trimIndent().toJavassist()
                )
            }

            injectMethod(
                pool.get(mbRewardedVideoActivity),
                fetchMehod = methodRetriever,
                injectBlock = injectBlock
            )?.let {
                modifiedClasses.add(it)
            }
        } else {
            logger(
                "$TAG - Cannot inject - '$mbRewardedVideoActivity' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        // The list may hold zero, one or both target classes.
        return modifiedClasses
    }

    companion object {
        private const val campaignUnit = "com.mbridge.msdk.foundation.entity.CampaignUnit"
        private const val mbRewardedVideoActivity = "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
    }

    override val network: MediationNetwork
        get() = MediationNetwork.MINTEGRAL

    /**
     * These are the same two names that transform checks for in the jar.
     */
    override val classesToTransform: Set<String>
        get() = setOf(campaignUnit, mbRewardedVideoActivity)

    override val hasMultipleMavenEntries: Boolean
        get() = true
}
