/*
 * Rewrites third-party ad network jars during a build: each input is matched against a fixed set
 * of per-network injectors, the matched injector's Javassist transforms are written back into the
 * jar, and every input is then copied to the output. processInput is generic over the input type,
 * so callers supply the filter, file conversion, network lookup and copy steps as callbacks.
 * Injectors keep state across inputs, including collected versions and a full-transformation flag.
 * generateControllingClass bakes that state into a generated class of static fields, and
 * checkInjectionFinalStatus fails the build for the configured network, so both belong after all
 * inputs are processed.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.mediation.AppLovinInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.ChartboostInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.Injector
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.MintegralInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.PangleInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.UnityAdsInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.VungleInjector
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.addClasses
import com.fyber.fairbid.plugin.adtransparency.utils.asClassFileName
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.stackTraceToString

import java.io.File

import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.Modifier
import javassist.NotFoundException
import javassist.bytecode.ClassFile

/**
 * failIfInjectionProblem makes any transform error fatal, while failIfInjectionProblemWithNetwork
 * makes only errors from the network whose name matches it, ignoring case, fatal.
 */
class InjectionCommonProcess(
    private val tpnInfoCollector: TpnInfoCollector,
    private val sourceName: String,
    private val currentFairBidVersion: String,
    private val agpVersion: String,
    private val gradleVersion: String,
    private val failIfInjectionProblemWithNetwork: String,
    private val failIfInjectionProblem: Boolean,
    private val logger: (message: String, level: LogLevel) -> Unit
) {

    /**
     * setOf keeps insertion order, so find below returns the first listed network whose TPN info
     * accepts the input; if an input matched both AppLovin and Pangle, AppLovin would win.
     */
    private val transformers: Set<Pair<MediationNetwork, Injector>> = setOf(
        MediationNetwork.APPLOVIN to AppLovinInjector(logger),
        MediationNetwork.CHARTBOOST to ChartboostInjector(logger),
        MediationNetwork.IRONSOURCE to IronSourceInjector(logger),
        MediationNetwork.MINTEGRAL to MintegralInjector(logger),
        MediationNetwork.UNITYADS to UnityAdsInjector(logger),
        MediationNetwork.VUNGLE to VungleInjector(logger),
        MediationNetwork.PANGLE to PangleInjector(logger)
    )

    /**
     * Every path ends in a call to copyFileToDestination, so the input reaches the output whether
     * it is skipped, transformed, left unchanged or fails.
     */
    fun <T> processInput(
        input: T,
        pool: ClassPool,
        shouldProcess: (T, List<TpnInfoCollector.TpnInfo>) -> Boolean,
        inputConvertToFile: (T) -> File,
        mediationNetworkFromInput: (T, TpnInfoCollector) -> MediationNetwork?,
        copyFileToDestination: (T) -> String
    ) {
        logger("$sourceName - Processing jar $input", LogLevel.INFO)
        try {
            // shouldProcess decides per network, using that network's TPN info, whether this input
            // belongs to it.
            val adTransparencySDK = transformers.find { (network: MediationNetwork, _) ->
                shouldProcess(input, tpnInfoCollector.getTpnInfoFor(network))
            }

            // Inputs that no network claims pass through untouched.
            if (adTransparencySDK == null) {
                //not a SDK that we should transform
                copyFileToDestination(input)
                return
            }

            val (network, theInjector) = adTransparencySDK
            logger("$sourceName - Found transformer for $network", LogLevel.INFO)

            // Get all classes from input
            val file = inputConvertToFile(input)
            // allClasses uses the same name format as asClassFileName, which lets the membership
            // test below compare them directly.
            val allClasses = file.getListOfClasses()
            //Generate Map of classes
            val classesToTransform: Map<String, CtClass> =
                theInjector.transform(pool, allClasses).associateBy { it.asClassFileName() }

            //Keep only the transformed classes that belong to this jar
            val classesToBeChanged = classesToTransform.filter { it.key in allClasses }
            if (classesToBeChanged.isNotEmpty()) {
                logger(
                    "$sourceName - The $network jar contains classes that should be transformed",
                    LogLevel.INFO
                )

                //Transform content of jar
                file.addClasses(classesToBeChanged.values)

                val output = copyFileToDestination(input)
                logger("$sourceName - Output for $network written to $output", LogLevel.INFO)
            } else {
                logger(
                    "$sourceName - The $network jar does not contain any class that should be transformed",
                    LogLevel.INFO
                )
                copyFileToDestination(input)
            }

            // Networks with multiple maven entries: collect all of their versions
            if (theInjector.hasMultipleMavenEntries) {
                tpnInfoCollector.getTpnInfoFor(network).forEach {
                    theInjector.versions.add(it.version)
                }
            }

        } catch (e: CannotCompileException) {
            // The two specific Javassist exceptions are caught before the general one only to give
            // clearer log messages; all three are handled the same way.
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error when injecting code - ${e.message}"
            )
        } catch (e: NotFoundException) {
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error in the transformer when looking for a class - ${e.message}"
            )
        } catch (e: Exception) {
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error in the transformer - ${e.message}"
            )
        }
    }

    /**
     * The original input is copied before any throw, so the output stays complete even when the
     * build continues. A null network from mediationNetworkFromInput never matches the name
     * comparison, so only the global flag can make that case fatal.
     */
    private fun <T> handleException(
        e: Exception,
        input: T,
        copyFileToDestination: (T) -> String,
        mediationNetworkFromInput: (T, TpnInfoCollector) -> MediationNetwork?,
        message: String
    ) {
        logger("$message\n${e.stackTraceToString()}", LogLevel.ERROR)
        copyFileToDestination(input)
        val mediationNetwork = mediationNetworkFromInput(input, tpnInfoCollector)
        if (failIfInjectionProblem || failIfInjectionProblemWithNetwork.equals(
                mediationNetwork?.tpnName,
                true
            )
        ) {
            throw InjectionException("Error when injecting code", e.cause)
        }
    }

    /** This generates a class to be later used by the runtime SDK
     * these are the things that will go into the class:
     * for each network, as a static boolean value, whether it was fully transformed
     * for each network, as a static boolean value, whether its versions match
     * the plugin, AGP and Gradle versions, as Strings
     * <br>
     * Object pool should have all that the injector could need
     */
    fun generateControllingClass(pool: ClassPool, actualWrite: (CtClass, String) -> Unit) {
        // Any failure here is only logged: no class is written and the build is not failed.
        try {
            logger("$sourceName - Creating new controlling class…", LogLevel.INFO)
            //First thing, new Class - InjectionStatus
            val classInfo = ClassFile(false, INJECTION_STATUS_CLASS, null)
            val controllingClass = pool.makeClass(classInfo, false)
            // Clearing fields ensures the class holds only the fields added below.
            controllingClass.fields.forEach { controllingClass.removeField(it) }

            // Each network gets two private static booleans: one named after its canonical name
            // and one with the VersionMatch suffix.
            transformers.forEach { (_, injector) ->
                //we add the boolean value for isInjected
                CtField(CtClass.booleanType, injector.network.canonicalName, controllingClass).apply {
                    modifiers = Modifier.PRIVATE or Modifier.STATIC
                }.also {
                    // The initializer is Java source text, so the Boolean's toString gives the
                    // literal true or false.
                    controllingClass.addField(it, injector.isNetworkFullyTransformed.toString())
                }

                //if the mediated network is using a version SDK that was not expected to be there
                CtField(
                    CtClass.booleanType, "${injector.network.canonicalName}VersionMatch", controllingClass
                ).apply { modifiers = Modifier.PRIVATE or Modifier.STATIC }.also {
                    // if there are multiple maven entries HERE then it means there is a mismatch
                    // as HERE there should be only ONE
                    val versionMatch = if (injector.hasMultipleMavenEntries) {
                        // Networks with a single Maven entry are always reported as matching.
                        injector.versions.size == 1
                    } else true
                    controllingClass.addField(it, versionMatch.toString())
                }
            }

            //Add version of FairBid to the class
            CtField(pool.get("java.lang.String"), "pluginVersion", controllingClass).apply {
                modifiers = Modifier.PRIVATE or Modifier.STATIC
            }.also { field ->
                controllingClass.addField(field, "\"$currentFairBidVersion\"")
            }

            //Add the AGP version to the class
            CtField(pool.get("java.lang.String"), "agpVersion", controllingClass).apply {
                modifiers = Modifier.PRIVATE or Modifier.STATIC
            }.also { field ->
                controllingClass.addField(field, "\"${Helpers.sanitizeVersion(agpVersion)}\"")
            }

            //Add the Gradle version to the class
            CtField(pool.get("java.lang.String"), "gradleVersion", controllingClass).apply {
                modifiers = Modifier.PRIVATE or Modifier.STATIC
            }.also { field ->
                controllingClass.addField(field, "\"${Helpers.sanitizeVersion(gradleVersion)}\"")
            }

            // Writing is left to the caller, which receives the built class and its dotted name.
            actualWrite.invoke(controllingClass, INJECTION_STATUS_CLASS)

            logger("$sourceName - Output for $INJECTION_STATUS_CLASS written", LogLevel.INFO)
        } catch (e: Exception) {
            logger(
                "$sourceName - There was an error creating " +
                        "InjectionStatus class: \n${e.stackTraceToString()}", LogLevel.ERROR
            )
        }
    }

    /**
     * Only the network named by failIfInjectionProblemWithNetwork is checked;
     * failIfInjectionProblem is not consulted here. It throws on that network if it was not fully
     * transformed, so it needs every input processed first.
     */
    fun checkInjectionFinalStatus() {
       transformers.forEach { (_, v) ->
           val tpnName = v.network.canonicalName
           val shouldThrow = !v.isNetworkFullyTransformed
           if (failIfInjectionProblemWithNetwork.equals(tpnName, ignoreCase = true) && shouldThrow
           ) {
               throw InjectionException(
                   "Error when injecting code - " +
                           "Network '$tpnName' needs changes!"
               )
           }
       }
    }

    companion object {
        /**
         * The same fully qualified name is used both to build the class and to write it, so the
         * two always agree.
         */
        private const val INJECTION_STATUS_CLASS: String =
            "com.fyber.fairbid.InjectionStatus"
    }

}
