/*
 * Rewrites com.fyber.FairBid in a Javassist pool so its getSdkPluginVersion method returns a fixed
 * version string, then hands the class back to the caller.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass

object FairBidInjector {
    internal fun transform(pool: ClassPool): List<CtClass> {
        val fairBid = pool["com.fyber.FairBid"]
        // Javassist refuses edits to frozen classes, so a frozen FairBid is left as is but still
        // returned.
        if(!fairBid.isFrozen) {
            //Injects a new SDK_PLUGIN_VERSION
            for (method in fairBid.declaredMethods) {
                // Every declared overload with this name gets the same body.
                if (method.name == "getSdkPluginVersion") {
                    method.setBody(
                        """{
                                return "3.36.0";
                            }""".toJavassist()
                    )
                }
            }
        }
        return listOf(fairBid)
    }
}
