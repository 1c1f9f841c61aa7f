/*
 * Instruments the Chartboost rewarded and interstitial ad classes so that their show method ends
 * by passing an ad type and a value read from the SDK's objects to
 * ChartboostInterceptor.processLoadParamsOnShow. transform walks the class-to-ad-type pairs and
 * loads each class found in the jar from the Javassist pool. It collects every class for which
 * injectMethod returns non-null, and logs a warning for each class that is absent.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass

class ChartboostInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    companion object {
        private const val rewardedClass = "com.chartboost.sdk.ads.Rewarded"
        private const val interstitialClass = "com.chartboost.sdk.ads.Interstitial"
        /**
         * Each pair holds a class name and the Java source text of its ad type constant, which
         * Kotlin string interpolation splices verbatim into the injected code. For example, the
         * rewarded pair inserts com.fyber.fairbid.internal.Constants.AdType.REWARDED as the first
         * argument.
         */
        private val listOfClasses = listOf(
            rewardedClass to "com.fyber.fairbid.internal.Constants.AdType.REWARDED",
            interstitialClass to "com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL"
        )
    }

    override val network = MediationNetwork.CHARTBOOST

    override val classesToTransform = setOf(rewardedClass, interstitialClass)

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()
        listOfClasses.forEach { (expectedClass, adType) ->
            if (allClassesInJar.any { it.contains(expectedClass) }) {
                val expectedCtClass = pool.get(expectedClass)
                expectedCtClass.injectMethod(
                    methodFinder = { ctClass ->
                        val expectedMethodName = "show"
                        val method = ctClass.declaredMethods.find {
                            // Only the name is checked, so if the class declares several show
                            // overloads, the first one in declaredMethods order receives the code.
                            it.name == expectedMethodName
                        }
                        expectedMethodName to method
                    },
                    injector = { ctMethod, _ ->
                        // After show(), passes the ad type and the SDK's load parameters to the interceptor
                        ctMethod.insertAfter(
                            """
                            com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor.INSTANCE.processLoadParamsOnShow(
                                $adType,
                                ((com.chartboost.sdk.impl.i)(this.getApi().a.f)).i.a
                            );
                            """.trimIndent()
                                .toJavassist()
                        )
                    }
                )?.let {
                    modifiedClasses.add(it)
                }
            } else {
                // Each absent class is reported on its own, and the loop still goes on to process
                // the other class.
                logger.invoke("$TAG - Cannot inject - '$expectedClass' class is not in the processed jar", LogLevel.WARN)
            }
        }
        return modifiedClasses
    }
}
