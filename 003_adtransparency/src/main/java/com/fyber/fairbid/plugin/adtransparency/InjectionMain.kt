package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.TpnMappings
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import java.io.File
import javassist.ClassPool

private const val PLUGIN_VERSION = "3.68.1"

/**
 * Does the build host's part: `<android jar> <runtime SDK classes> <output dir> <jar>...`. The jars
 * are copied to the output dir and injected there; the network of a jar named
 * `<artifact>-<version>.jar` comes from TpnMappings. The host's settings and versions are the
 * system properties failIfInjectionProblemWithNetwork, failIfInjectionProblem, agpVersion and
 * gradleVersion.
 */
fun main(args: Array<String>) {
    val outputDir = File(args[2]).apply { mkdirs() }
    val jars = args.drop(3).map { File(it).copyTo(File(outputDir, File(it).name), true) }
    val tpnInfoCollector = TpnInfoCollector()
    jars.forEach { jar ->
        TpnMappings.packageToTpn.forEach { (pkg, network) ->
            val (group, name) = pkg.split(':')
            if (jar.name.startsWith("$name-") && jar.name.endsWith(".jar")) {
                tpnInfoCollector.collect(network, TpnInfoCollector.TpnInfo(group, name, jar.name.removePrefix("$name-").removeSuffix(".jar")))
            }
        }
    }
    val pool = ClassPool(true).apply {
        (listOf(args[0], args[1]) + jars.map { it.path }).forEach { insertClassPath(it) }
    }
    val process = InjectionCommonProcess(
        tpnInfoCollector, "InjectionMain", PLUGIN_VERSION,
        System.getProperty("agpVersion", ""), System.getProperty("gradleVersion", ""),
        System.getProperty("failIfInjectionProblemWithNetwork", ""),
        System.getProperty("failIfInjectionProblem").toBoolean()
    ) { message, level -> println("$level $message") }
    jars.forEach { jar ->
        process.processInput(jar, pool, { it, infos -> it.shouldProcess(infos) }, { it },
            { it, collector -> it.getMediationNetwork(collector) }, { it.path })
    }
    process.generateControllingClass(pool) { ctClass, _ -> ctClass.writeFile(outputDir.path) }
    process.checkInjectionFinalStatus()
}
