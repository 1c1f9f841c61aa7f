/*
 * Rewrites classes under com.ironsource.sdk.controller with Javassist so that calls into
 * IronSourceInterceptor run before selected methods. transform walks the jar's class names. It
 * sends each class that declares DownloadListener to transformWebControllerRelatedClasses and
 * every other class to transformMessageHandler, gathering the returned classes in one set. The web
 * controller path queues edits for its nested classes and applies them only when at least two
 * edits were queued and a WebView field exists; it also adds a JavaScript interface in the
 * constructors. wasAlreadyVisited and markSnooped keep a repeated run from injecting the same
 * method twice.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import java.util.concurrent.atomic.AtomicBoolean
import javassist.ClassPool
import javassist.CtClass

class IronSourceInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    /**
     * The set is empty because this injector finds its classes by scanning the jar in transform.
     */
    override val classesToTransform = setOf<String>()

    override val network: MediationNetwork
        get() = MediationNetwork.IRONSOURCE

    /**
     * Stays false until transform finishes, and each transform call overwrites it.
     */
    private val fullyTransformed = AtomicBoolean(false)
    override val isNetworkFullyTransformed: Boolean
        get() = fullyTransformed.get()

    /**
     * Only invokes the lambda and returns its result, giving every queued edit the same shape.
     */
    private fun transformOp(transform: () -> CtClass?): CtClass? {
        return transform.invoke()
    }

    // Collects the nested-class transformations first and only applies them once the web controller qualifies
    private fun transformWebControllerRelatedClasses(
        tentativeWebController: CtClass,
        pool: ClassPool
    ): Set<CtClass> {

        val webViewClientCtClass = pool["android.webkit.WebViewClient"]

        val transformOperations = mutableListOf<() -> CtClass?>()
        val transformedClasses = mutableSetOf<CtClass>()

        val webViewCtClass = pool["android.webkit.WebView"]
        // The first declared field whose type is a WebView subclass; when none exists, no edit in
        // this method is applied.
        val webViewField =
            tentativeWebController.declaredFields.firstOrNull {
                it.type.subclassOf(webViewCtClass)
            }

        // Nested WebViewClient subclasses get an onPageFinished hook. Every other nested class has
        // each onShowInterstitialSuccess overload queued as a separate edit.
        tentativeWebController.nestedClasses.forEach { innerCtClass ->
            if (innerCtClass.subclassOf(webViewClientCtClass)) {
                val onPageFinishedMethod =
                    innerCtClass.declaredMethods.firstOrNull {
                        it.name == "onPageFinished"
                    }

                if (onPageFinishedMethod != null) {
                    transformOperations.add {
                        transformOp {

                            if (!onPageFinishedMethod.wasAlreadyVisited()) {
                                // In Javassist source, @1 and @2 are the hooked method's first and
                                // second arguments.
                                onPageFinishedMethod.insertBefore(
                                    """
                                {
                                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.onPageFinished("${innerCtClass.name}", "${onPageFinishedMethod.name}", @1, @2);
                                }
                                """.trimIndent().toJavassist()
                                )

                                onPageFinishedMethod.markSnooped()
                            } else {
                                logger("$TAG - the ${onPageFinishedMethod.name} was already injected", LogLevel.INFO)
                            }

                            innerCtClass
                        }
                    }
                }
            } else {
                val onShowInterstitialSuccessMethod =
                    innerCtClass.declaredMethods.filter { it.name == "onShowInterstitialSuccess" }

                onShowInterstitialSuccessMethod.forEach { onShowInterstitialSuccess ->

                    transformOperations.add {
                        transformOp {

                            if (!onShowInterstitialSuccess.wasAlreadyVisited()) {
                                // Looks for a field of the inner class typed as the controller
                                // itself, so the injected code can reach the controller's WebView.
                                val webControllerField = innerCtClass.fields.firstOrNull {
                                    it.type == tentativeWebController
                                }

                                onShowInterstitialSuccess.insertBefore(
                                    """
                                {
                                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptInterface("${innerCtClass.name}", "${onShowInterstitialSuccess.name}", @1, ${webControllerField?.name}.${webViewField?.name});
                                }
                                """.trimIndent().toJavassist()
                                )

                                onShowInterstitialSuccess.markSnooped()
                            } else {
                                logger("$TAG - the ${onShowInterstitialSuccess.name} was already injected", LogLevel.INFO)
                            }

                            innerCtClass
                        }
                    }
                }
            }
        }

        // One WebViewClient with onPageFinished plus one onShowInterstitialSuccess overload gives
        // two queued edits, so the class qualifies. A single match gives one, and the queued
        // lambdas are dropped without running.
        if (transformOperations.size >= 2) {
            if (webViewField != null) {
                tentativeWebController.declaredConstructors.forEach {
                    if (!it.wasAlreadyVisited()) {
                        // insertAfter runs once the constructor body has finished. This registers
                        // LoadListener as "FairBidBridge" on the WebView field the body has set.
                        it.insertAfter(
                            """
                            {
                                this.${webViewField.name}.addJavascriptInterface(new com.fyber.fairbid.adtransparency.interceptors.Interceptor.LoadListener(), "FairBidBridge");
                            }
                            """.trimIndent().toJavassist()
                        )
                        it.markSnooped()
                    }
                }

                // The controller is counted even when every constructor was already visited on an
                // earlier run.
                transformedClasses.add(tentativeWebController)

                // Each edit returns its inner class, and the set collapses duplicates when one
                // class had several overloads.
                transformOperations.forEach { transform ->
                    transform.invoke()?.let { cc -> transformedClasses.add(cc) }
                }
            }
        }

        return transformedClasses
    }

    private fun transformMessageHandler(ctClass: CtClass): CtClass? {
        // Set for every matching method, even one already visited, so the class is still reported
        // on a repeated run.
        var isThisTheMessageHandler = false

        ctClass.declaredMethods.filter {
            it.name == "messageHandler"
        }.forEach { messageHandlerMethod ->
            if (!messageHandlerMethod.wasAlreadyVisited()) {
                messageHandlerMethod.insertBefore(
                    """
                {
                    com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptMessage("${ctClass.name}", "${messageHandlerMethod.name}", @1, @2);
                }
                """.trimIndent().toJavassist()
                )

                messageHandlerMethod.markSnooped()
            }

            isThisTheMessageHandler = true
        }

        // Null tells transform that no messageHandler method exists, and nothing is added.
        return if (isThisTheMessageHandler) ctClass else null
    }

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {

        val modifiedClasses = mutableSetOf<CtClass>()

        val downloadListenerCtClass = pool["android.webkit.DownloadListener"]

        // Keeps entries under the controller package and cuts the ".class" suffix to get the name
        // passed to pool.get.
        allClassesInJar.filter { classNameWithDexSuffix ->
            classNameWithDexSuffix.startsWith("com.ironsource.sdk.controller")
        }.map { it.substringBefore(".class") }.forEach { className ->
            val ctClass = pool.get(className)

            // Skips a class already returned, such as a nested class the controller path modified
            // before it appears in the list.
            if (modifiedClasses.contains(ctClass)) {
                return@forEach
            }

            // Javassist's interfaces lists only directly declared interfaces, so a class that
            // inherits DownloadListener takes the message handler path.
            if (ctClass.interfaces.contains(downloadListenerCtClass)) {
                modifiedClasses.addAll(
                    transformWebControllerRelatedClasses(ctClass, pool)
                )
            } else {
                transformMessageHandler(ctClass)?.let { cc ->
                    modifiedClasses.add(cc)
                }
            }
        }

        // Requires exactly four distinct modified classes, so three or five both leave the network
        // marked as not fully transformed.
        fullyTransformed.set(modifiedClasses.size == 4)

        if (!isNetworkFullyTransformed) {
            logger("$TAG - Not all classes were transformed", LogLevel.WARN)
        }

        return modifiedClasses.toList()
    }
}
