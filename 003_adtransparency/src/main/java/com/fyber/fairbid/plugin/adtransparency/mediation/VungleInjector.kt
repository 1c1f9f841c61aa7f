/*
 * Hooks VungleWebClient's onPageFinished(WebView, String) so that it calls
 * VungleInterceptor.processAd(advertisement, placement) on entry. The method matcher and the
 * inserted statement go to the inherited injectMethod, and a non-null result becomes the only
 * element of the returned list. If no jar entry mentions the class, a warning is logged and an
 * empty list is returned.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

class VungleInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    override val network: MediationNetwork = MediationNetwork.VUNGLE

    override val classesToTransform: Set<String> =
        setOf(vungleWebClient)

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        // contains, not equality, lets an entry that carries a ".class" suffix still match.
        if (allClassesInJar.any { it.contains(vungleWebClient) }) {
            // The returned name is "onPageFinished" even when no overload fits and the method is
            // null.
            val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClass ->
                val expectedMethodNameForPageFinished = "onPageFinished"
                val method = ctClass.declaredMethods.firstOrNull { ctMethod ->
                    ctMethod.name == expectedMethodNameForPageFinished &&
                            ctMethod.parameterTypes.size == 2 &&
                            ctMethod.parameterTypes[0].name == "android.webkit.WebView" &&
                            ctMethod.parameterTypes[1].simpleName == "String"
                }
                Pair(expectedMethodNameForPageFinished, method)
            }
            // advertisement and placement must resolve to names visible in the compiled method. If
            // they do not, Javassist's insertBefore throws CannotCompileException.
            val injectBlock: (CtMethod, CtClass) -> Unit = { ctMethod, _ ->
                ctMethod.insertBefore(
                    "com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor.INSTANCE.processAd(advertisement, placement);".toJavassist()
                )
            }
            // pool.get throws NotFoundException if the pool cannot load the class despite the name
            // check.
            val vungleWebClientCtClass = pool.get(vungleWebClient)
            injectMethod(vungleWebClientCtClass, methodRetriever, injectBlock)?.let {
                modifiedClasses.add(it)
            }
        } else {
            logger("$TAG - Cannot inject - '$vungleWebClient' class is not in the processed jar", LogLevel.WARN)
        }
        return modifiedClasses
    }

    companion object {
        /**
         * The dotted form serves both as the name check and as the ClassPool key.
         */
        private const val vungleWebClient = "com.vungle.ads.internal.ui.VungleWebClient"
    }
}
