/*
 * Instruments Unity Ads webview classes so that one logging method in them reports each call to
 * UnityAdsInterceptor.captureEvent. transform keeps jar entries whose names start with
 * com.unity3d.services.core.webview and loads each one from the pool. transformOp then hands a
 * method-selection lambda and a code-insertion lambda to the inherited injectMethod. Targets come
 * only from this package-prefix scan, since classesToTransform is empty.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.Modifier

class UnityAdsInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    override val network: MediationNetwork = MediationNetwork.UNITYADS

    /**
     * This reads the base class's transformedClasses, not the list that transform returns.
     */
    override val isNetworkFullyTransformed: Boolean get() = transformedClasses.isNotEmpty()

    override val classesToTransform: Set<String> get() {
        return setOf()
    }

    private fun transformOp(webViewAppClass: CtClass): CtClass? {
        // The match goes by signature alone: find takes the first concrete declared method that
        // fits. With no match, the pair is ("dontlog", null).
        val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClass ->
            var logOpMethodName = "dontlog"
            var logOpMethod: CtMethod? = null

            val filteredDeclaredMethods = ctClass.declaredMethods

            // The op logging method takes (Enum, Enum, Object[]) and has a body
            filteredDeclaredMethods.find { ctMethod ->
                ctMethod.parameterTypes.size == 3 &&
                        ctMethod.parameterTypes[0].name == "java.lang.Enum" &&
                        ctMethod.parameterTypes[1].name == "java.lang.Enum" &&
                        ctMethod.parameterTypes[2].name == "java.lang.Object[]" &&
                        !Modifier.isAbstract(ctMethod.modifiers)
            }?.let { logOpFilteredMethod ->
                val methodName = logOpFilteredMethod.name
                logOpMethodName = methodName
                logOpMethod = logOpFilteredMethod
            }

            Pair(logOpMethodName, logOpMethod)
        }

        // insertBefore places the capture call at method entry, and the original body still runs
        // after it.
        val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->
            ctMethod.insertBefore(
                """
                {
                   com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor.INSTANCE.captureEvent(@1, @2, @3);
                }""".trimIndent().toJavassist()
            )
        }

        // transform counts the class as modified only when this result is non-null.
        return injectMethod(webViewAppClass, methodRetriever, injectBlock)
    }

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()
        allClassesInJar.filter {
            it.startsWith("com.unity3d.services.core.webview")
        }.map {
            // For example, "com.unity3d.services.core.webview.WebViewApp.class" becomes
            // "com.unity3d.services.core.webview.WebViewApp". A name without ".class" passes
            // through whole.
            it.substringBefore(".class")
        }.forEach {
            // When getOrNull returns null, that name is skipped silently.
            pool.getOrNull(it)?.let { foundClass ->
                transformOp(foundClass)?.let {
                    modifiedClasses.add(foundClass)
                }
            }
        }
        // An empty result only logs a warning; nothing throws.
        if (!isNetworkFullyTransformed) {
            logger(
                "UnityAdsInjector - There are no transformed classes",
                LogLevel.WARN
            )
        }

        return modifiedClasses
    }
}
