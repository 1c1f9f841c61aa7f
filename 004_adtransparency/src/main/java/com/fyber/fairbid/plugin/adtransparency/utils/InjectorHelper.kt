package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.TransformationResult
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.Modifier

object InjectorHelper {

    /**
     * Marker creation and deletion both build the class name from this prefix, so the two must
     * stay identical.
     */
    private const val PREFIX = "com.is."

    /**
     * Creates a controlling class for the mediation network with a static field annotating
     * that FairBid plugin has modified this network correctly.
     */
    private fun markNetworkInjected(pool: ClassPool, networkName: String): CtClass {
        val className = "$PREFIX${networkName}"
        // makeClass replaces any class of the same name already held by this pool.
        val networkController = pool.makeClass(className)

        if (!networkController.isFrozen) {
            CtField(CtClass.booleanType, "success", networkController).run {
                modifiers = Modifier.PRIVATE or Modifier.STATIC
                // The static field starts as true when the class is initialised.
                networkController.addField(this, "true")
            }
        }

        return networkController
    }

    /**
     * Creates a TransformationResult while marking the mediation network as injected.
     */
    fun createTransformationResult(network: MediationNetwork, amendedClasses: List<CtClass>, pool: ClassPool): TransformationResult =
        TransformationResult(amendedClasses, if(amendedClasses.isNotEmpty()) markNetworkInjected(pool, network.canonicalName) else null)

    /**
     * Detaches the controlling class of the network from the pool, if present.
     */
    fun deleteControllingClass(network: MediationNetwork, pool: ClassPool) {
        val className = "$PREFIX${network.canonicalName}"
        // getCtClass throws when the class cannot be found, so presence is checked before
        // detaching.
        pool.getOrNull(className)?.detach()
    }
}
