/*
 * Instruments one AppLovin SDK class in a processed jar so that its matching dispatcher method
 * first hands the ad's raw full response to AppLovinInterceptor.processAd. transform checks the
 * jar's class names, loads the class from the Javassist pool, and passes injectMethod a finder for
 * the target method and an injector that prepends the code. A non-null result is returned as the
 * single modified class.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass

class AppLovinInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    companion object {
        private const val adCallbackDispatcher = "com.applovin.impl.sdk.utils.m"
    }

    override val network = MediationNetwork.APPLOVIN

    override val classesToTransform = setOf(adCallbackDispatcher)

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()
        // This is a substring test over the jar's class names. When nothing matches, pool.get is
        // never called and an empty list comes back with no log entry.
        if (allClassesInJar.any { it.contains(adCallbackDispatcher) }) {
            val adCallbackDispatcherCtClass = pool.get(adCallbackDispatcher)
            // insertBefore places the code ahead of the existing body, so the interceptor sees the
            // ad before the original dispatch runs. The instanceof check leaves ad objects of any
            // other class untouched.
            adCallbackDispatcherCtClass.injectMethod(
                methodFinder = { ctClass ->
                    val expectedMethodName = "a"
                    // The dispatcher method taking (AppLovinAdDisplayListener, AppLovinAd)
                    val method = ctClass.declaredMethods.find {
                        // The match uses the name and both exact parameter types, so an overload
                        // of a with other arguments is never picked. A null result still travels
                        // in the pair along with the name.
                        it.name == expectedMethodName &&
                            it.parameterTypes.size == 2 &&
                            it.parameterTypes[0].name == "com.applovin.sdk.AppLovinAdDisplayListener" &&
                            it.parameterTypes[1].name == "com.applovin.sdk.AppLovinAd"
                    }
                    expectedMethodName to method
                },
                injector = { ctMethod, _ ->
                    // Hands the raw ad response (second method parameter) to the interceptor
                    ctMethod.insertBefore(
                        """
                            if (@2 instanceof com.applovin.impl.sdk.ad.AppLovinAdImpl) {
                                com.applovin.impl.sdk.ad.AppLovinAdImpl castAd = (com.applovin.impl.sdk.ad.AppLovinAdImpl) @2;
                                java.lang.String fullResponse = castAd.getRawFullResponse();
                                com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor.INSTANCE.processAd(fullResponse);
                            }
                        """.trimIndent().toJavassist()
                    )
                }
            )?.let {
                modifiedClasses.add(it)
            }
        }
        return modifiedClasses
    }
}
