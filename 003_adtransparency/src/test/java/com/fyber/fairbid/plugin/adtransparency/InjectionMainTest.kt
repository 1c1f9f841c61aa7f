/*
 * Builds fake jars with javassist once per JVM, runs the plugin's main over them and checks the
 * result in two ways: through static fields of the generated InjectionStatus class, read with an
 * isolated class loader, and by scanning rewritten target methods for the calls they contain. The
 * companion's specs drive it all: runtime lists the interceptor classes, sdks pairs each jar with
 * the calls expected in it, and make turns one spec into a class. The lazy values made and
 * injected run generation and the main injection at most once, shared by whichever tests touch
 * them first. System properties pick the failure behaviour and are cleared after every run.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import java.io.File
import java.net.URLClassLoader
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.CtNewConstructor
import javassist.Modifier
import javassist.compiler.Javac
import javassist.expr.ExprEditor
import javassist.expr.MethodCall
import javassist.expr.NewExpr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Runs the start on fake SDK jars made here with javassist: classes named as the injectors look for
 * them, and a runtime folder with classes named like the interceptors. The jars stay in
 * target/fake-sdk for the README's command.
 */
class InjectionMainTest {

    /** A network's fake jar: its classes (declaration, then members), and per target method the call it must get. */
    private class Sdk(val network: MediationNetwork?, val jar: String, val classes: List<List<String>>, val targets: List<List<String>> = listOf())

    companion object {
        /**
         * Package prefix of the interceptor classes; the expected calls in targets are built from
         * it as well, so both sides share one spelling.
         */
        private const val I = "com.fyber.fairbid.adtransparency.interceptors"
        /**
         * Output root: the runtime and no-runtime folders sit beside the jars, and each jar keeps
         * its file name so unchanged can pair input and output by name.
         */
        private val dir = File("target/fake-sdk")
        /**
         * Location on the test classpath that supplied android.webkit.WebView; it is main's first
         * argument and is appended to the pool so Android types named in member specs resolve.
         */
        private val androidJar = File(Class.forName("android.webkit.WebView").protectionDomain.codeSource.location.toURI()).path

        /**
         * Each entry is a make spec, the declaration first and then members; Constants and
         * Interceptor come before their nested classes because make looks the outer class up in
         * the pool. The final map adds a static INSTANCE field where the last name segment is at
         * least one word character followed by Interceptor, after a lowercase package segment:
         * AppLovinInterceptor under .applovin. matches, while the base Interceptor and
         * Interceptor$LoadListener do not, so exactly the seven network interceptors get one.
         */
        private val runtime = listOf(
            listOf("com.fyber.fairbid.internal.Constants"),
            listOf("com.fyber.fairbid.internal.Constants\$AdType", "public static com.fyber.fairbid.internal.Constants\$AdType REWARDED;", "public static com.fyber.fairbid.internal.Constants\$AdType INTERSTITIAL;"),
            listOf("$I.Interceptor"),
            listOf("$I.Interceptor\$LoadListener"),
            listOf("$I.applovin.AppLovinInterceptor", "public void processAd(String r) {}"),
            listOf("$I.chartboost.ChartboostInterceptor", "public void processLoadParamsOnShow(com.fyber.fairbid.internal.Constants\$AdType t, Object p) {}"),
            listOf("$I.ironsource.IronSourceInterceptor", "public void onPageFinished(String c, String m, android.webkit.WebView v, String u) {}",
                "public void javascriptInterface(String c, String m, String a, android.webkit.WebView v) {}", "public void javascriptMessage(String c, String m, String a, String b) {}"),
            listOf("$I.mintegral.MintegralInterceptor", "public void parseCampaignUnit(String c, String m, org.json.JSONObject j, String s) {}",
                "public void addInstanceIdToUnitIdMapping(String a, String b) {}"),
            listOf("$I.pangle.PangleInterceptor", "public void capture(String id, String type, String json) {}"),
            listOf("$I.unityads.UnityAdsInterceptor", "public void captureEvent(Enum a, Enum b, Object[] c) {}"),
            listOf("$I.vungle.VungleInterceptor", "public void processAd(Object a, Object p) {}")
        ).map { if (Regex(".*\\.[a-z]+\\.\\w+Interceptor").matches(it[0])) it + "public static ${it[0]} INSTANCE;" else it }

        /**
         * Package prefixes shared by the ironsource and pangle specs below.
         */
        private const val IS = "com.ironsource.sdk.controller"
        private const val PG = "com.bytedance.sdk.openadsdk"
        /**
         * One Sdk per network jar, plus a final jar with network null that must pass through
         * untouched. Each target is class name, method name and the fully qualified call that
         * method must contain after injection. Within a jar, interfaces, supertypes and outer
         * classes come first, since make resolves them from the shared pool. The ironsource target
         * named x is the constructor of $IS.x, because javassist names a constructor after its
         * class's simple name, and its expected call is an object creation, written with <init>.
         */
        private val sdks = listOf(
            Sdk(MediationNetwork.APPLOVIN, "applovin-sdk-12.1.0.jar", listOf(
                listOf("interface com.applovin.sdk.AppLovinAdDisplayListener"),
                listOf("interface com.applovin.sdk.AppLovinAd"),
                listOf("com.applovin.impl.sdk.ad.AppLovinAdImpl implements com.applovin.sdk.AppLovinAd", "public String getRawFullResponse() { return \"{}\"; }"),
                listOf("com.applovin.impl.sdk.utils.m", "public static void a(com.applovin.sdk.AppLovinAdDisplayListener l, com.applovin.sdk.AppLovinAd ad) {}")),
                listOf(listOf("com.applovin.impl.sdk.utils.m", "a", "$I.applovin.AppLovinInterceptor.processAd"))),
            Sdk(MediationNetwork.CHARTBOOST, "chartboost-sdk-9.7.0.jar", listOf(
                listOf("com.chartboost.sdk.impl.i", "public com.chartboost.sdk.impl.i a;", "public Object f;", "public com.chartboost.sdk.impl.i i;"))
                + listOf("Rewarded", "Interstitial").map { listOf("com.chartboost.sdk.ads.$it", "public com.chartboost.sdk.impl.i getApi() { return null; }", "public void show() {}") },
                listOf("Rewarded", "Interstitial").map { listOf("com.chartboost.sdk.ads.$it", "show", "$I.chartboost.ChartboostInterceptor.processLoadParamsOnShow") }),
            Sdk(MediationNetwork.IRONSOURCE, "mediationsdk-8.0.0.jar", listOf(
                listOf("$IS.x implements android.webkit.DownloadListener", "public android.webkit.WebView w;"),
                listOf("$IS.x\$i extends android.webkit.WebViewClient", "public void onPageFinished(android.webkit.WebView v, String u) {}"),
                listOf("$IS.x\$d", "public $IS.x c;", "public void onShowInterstitialSuccess(String s) {}"),
                listOf("$IS.h", "public void messageHandler(String a, String b) {}")),
                listOf(listOf("$IS.x", "x", "$I.Interceptor\$LoadListener.<init>"),
                    listOf("$IS.x\$i", "onPageFinished", "$I.ironsource.IronSourceInterceptor.onPageFinished"),
                    listOf("$IS.x\$d", "onShowInterstitialSuccess", "$I.ironsource.IronSourceInterceptor.javascriptInterface"),
                    listOf("$IS.h", "messageHandler", "$I.ironsource.IronSourceInterceptor.javascriptMessage"))),
            Sdk(MediationNetwork.MINTEGRAL, "reward-16.5.1.jar", listOf(
                listOf("com.mbridge.msdk.foundation.entity.CampaignUnit", "public String getEndScreenUrl() { return null; }",
                    "public static com.mbridge.msdk.foundation.entity.CampaignUnit parseCampaignUnit(org.json.JSONObject j, String s) { return null; }"),
                listOf("com.mbridge.msdk.reward.player.MBRewardVideoActivity", "public String a;", "public com.mbridge.msdk.foundation.entity.CampaignUnit r;",
                    "public String t;", "public void onCreate() {}")),
                listOf(listOf("com.mbridge.msdk.foundation.entity.CampaignUnit", "parseCampaignUnit", "$I.mintegral.MintegralInterceptor.parseCampaignUnit"),
                    listOf("com.mbridge.msdk.reward.player.MBRewardVideoActivity", "onCreate", "$I.mintegral.MintegralInterceptor.addInstanceIdToUnitIdMapping"))),
            Sdk(MediationNetwork.PANGLE, "ads-sdk-6.0.0.jar", listOf(
                listOf("$PG.AdSlot", "public String getCodeId() { return null; }"),
                listOf("$PG.core.model.u", "public $PG.AdSlot ab;"),
                listOf("$PG.core.model.a", "public java.util.List c() { return null; }", "public Object k() { return null; }"),
                listOf("abstract $PG.api.reward.PAGRewardedAd"),
                listOf("abstract $PG.api.interstitial.PAGInterstitialAd"),
                listOf("$PG.component.reward.h extends $PG.api.reward.PAGRewardedAd", "public $PG.core.model.a b;", "public void show(android.app.Activity a) {}"),
                listOf("$PG.component.reward.f extends $PG.api.interstitial.PAGInterstitialAd", "public $PG.core.model.a b;", "public void show(android.app.Activity a) {}")),
                listOf("h", "f").map { listOf("$PG.component.reward.$it", "show", "$I.pangle.PangleInterceptor.capture") }),
            Sdk(MediationNetwork.UNITYADS, "unity-ads-4.9.0.jar", listOf(
                listOf("com.unity3d.services.core.webview.WebViewApp", "public void sendEvent(Enum a, Enum b, Object[] c) {}")),
                listOf(listOf("com.unity3d.services.core.webview.WebViewApp", "sendEvent", "$I.unityads.UnityAdsInterceptor.captureEvent"))),
            Sdk(MediationNetwork.VUNGLE, "vungle-ads-7.1.0.jar", listOf(
                listOf("com.vungle.ads.internal.ui.VungleWebClient", "public Object advertisement;", "public Object placement;",
                    "public void onPageFinished(android.webkit.WebView v, String u) {}")),
                listOf(listOf("com.vungle.ads.internal.ui.VungleWebClient", "onPageFinished", "$I.vungle.VungleInterceptor.processAd"))),
            Sdk(null, "some-other-lib-1.0.jar", listOf(listOf("com.example.other.Other", "public void run() {}")))
        )

        /**
         * Builds one class from a spec and returns it for writing; interfaces get no constructor,
         * every other class gets a public no-argument one before the members are added.
         */
        private fun ClassPool.make(spec: List<String>): CtClass {
            val words = spec[0].split(' ')
            // The name is the first word containing a dot, so interface and abstract may precede
            // it and extends or implements clauses follow it.
            val name = words.first { '.' in it }
            val cc = when {
                "interface" in words -> makeInterface(name)
                '$' in name -> get(name.substringBefore('$')).makeNestedClass(name.substringAfter('$'), true)
                else -> makeClass(name)
            }
            if ("abstract" in words) cc.modifiers = cc.modifiers or Modifier.ABSTRACT
            // For "$PG.component.reward.h extends $PG.api.reward.PAGRewardedAd" the pair (extends,
            // PAGRewardedAd) sets the superclass; pairs with other first words are ignored.
            words.zipWithNext().forEach { (k, v) -> if (k == "extends") cc.superclass = get(v) else if (k == "implements") cc.addInterface(get(v)) }
            if (!cc.isInterface) cc.addConstructor(CtNewConstructor.defaultConstructor(cc))
            // Each member string is compiled against the class, so it may refer to the class
            // itself or its earlier fields; results other than a field or a method are dropped.
            spec.drop(1).forEach { when (val m = Javac(cc).compile(it)) { is CtField -> cc.addField(m); is CtMethod -> cc.addMethod(m) } }
            return cc
        }

        /**
         * Evaluated once per JVM on first access. A single ClassPool with the system path and the
         * Android jar makes every class, so later specs can reference classes made earlier.
         * Runtime classes are written as .class files under runtime, no-runtime is created empty,
         * and each SDK jar gets one entry per class at its slash-separated path, e.g.
         * com/applovin/impl/sdk/utils/m.class.
         */
        private val made: Unit by lazy {
            val pool = ClassPool(true).apply { appendClassPath(androidJar) }
            runtime.map { pool.make(it) }.forEach { it.writeFile(File(dir, "runtime").path) }
            File(dir, "no-runtime").mkdirs()
            sdks.forEach { sdk ->
                val classes = sdk.classes.map { pool.make(it) }
                ZipOutputStream(File(dir, sdk.jar).outputStream()).use { out ->
                    classes.forEach { out.putNextEntry(ZipEntry(it.name.replace('.', '/') + ".class")); out.write(it.toBytecode()) }
                }
            }
        }

        /** Runs the start with the given system properties; returns the output folder. */
        private fun runMain(name: String, runtimeDir: String, sdks: List<Sdk>, vararg properties: Pair<String, String>): File {
            // Touching made forces the fake jars and folders to exist before main reads them.
            made
            // Every run starts from an empty folder, so files left by earlier runs cannot satisfy
            // a check.
            val out = File("target/injection-test/$name").apply { deleteRecursively() }
            properties.forEach { (k, v) -> System.setProperty(k, v) }
            try {
                // Argument order: Android jar, runtime folder, output folder, then one path per
                // input jar.
                main(arrayOf(androidJar, File(dir, runtimeDir).path, out.path) + sdks.map { File(dir, it.jar).path })
            } finally {
                // Cleared even when main throws, so a failure setting cannot leak into later runs
                // in the same JVM.
                properties.forEach { System.clearProperty(it.first) }
            }
            return out
        }

        /**
         * Shared by the first two tests, so main runs once for both; its version properties are
         * the ones the first test reads back.
         */
        private val injected by lazy { runMain("injected", "runtime", sdks, "agpVersion" to "8.1.0-beta4", "gradleVersion" to "8.2") }

        /**
         * The loader's parent is null, so InjectionStatus comes from this output folder alone and
         * not from the test classpath or an earlier run; forName initialises the class before the
         * static field is read reflectively, and use closes the loader afterwards.
         */
        private fun status(out: File, field: String): Any? = URLClassLoader(arrayOf(out.toURI().toURL()), null).use {
            Class.forName("com.fyber.fairbid.InjectionStatus", true, it).getDeclaredField(field).apply { isAccessible = true }.get(null)
        }

        /**
         * True only when the output jar of the same name has exactly the input's bytes.
         */
        private fun unchanged(out: File, sdk: Sdk) = File(dir, sdk.jar).readBytes().contentEquals(File(out, sdk.jar).readBytes())
    }

    @Test
    fun injectsTheNetworksJarsAndWritesInjectionStatus() {
        // Each network needs a presence flag and a version-match flag, both named after its
        // canonicalName; the network name is the assertion message, so a failure names the
        // network.
        MediationNetwork.values().forEach {
            assertEquals(it.name, true, status(injected, it.canonicalName))
            assertEquals(it.name, true, status(injected, "${it.canonicalName}VersionMatch"))
        }
        // read the way the runtime's FairBid.getSdkPluginVersion() / getAgpVersion() read them
        assertEquals("3.68.1", status(injected, "pluginVersion"))
        // The agpVersion property given was 8.1.0-beta4, yet only beta is expected in the status
        // field.
        assertEquals("beta", status(injected, "agpVersion"))
        assertEquals("8.2", status(injected, "gradleVersion"))
        // The last jar belongs to no network and must come through byte for byte.
        assertTrue(unchanged(injected, sdks.last()))
    }

    @Test
    fun eachInjectorMakesItsTargetMethodsCallTheInterceptor() {
        ClassPool.cacheOpenedJarFile = false // the start rewrote the jars after this JVM's pools had opened them
        // For each network jar, every declared method or constructor with the target's name is
        // scanned, and each call or object creation in it is recorded as class.method or
        // class.<init>; the editor only records, and the pool is never written back.
        sdks.filter { it.network != null }.forEach { sdk ->
            val pool = ClassPool(false).apply { appendClassPath(File(injected, sdk.jar).path) }
            // Each target list destructures as class name, method name and expected call.
            sdk.targets.forEach { (className, method, call) ->
                val calls = mutableListOf<String>()
                pool[className].declaredBehaviors.filter { it.name == method }.forEach {
                    it.instrument(object : ExprEditor() {
                        override fun edit(m: MethodCall) { calls += "${m.className}.${m.methodName}" }
                        override fun edit(e: NewExpr) { calls += "${e.className}.<init>" }
                    })
                }
                // The message lists what was found when the expected call is missing.
                assertTrue("$className.$method calls $calls", call in calls)
            }
        }
    }

    @Test
    fun withoutTheRuntimeClassesJarsAreCopiedUnchangedAndFlagsAreFalse() {
        // With an empty runtime folder no interceptor classes exist; every jar, network or not,
        // must be copied unchanged and every flag false, yet InjectionStatus is still written.
        val out = runMain("no-runtime", "no-runtime", sdks)
        sdks.forEach { assertTrue(it.jar, unchanged(out, it)) }
        MediationNetwork.values().forEach { assertEquals(it.name, false, status(out, it.canonicalName)) }
    }

    @Test
    fun injectionProblemsFailTheBuildOnlyWhereTheSettingsAsk() {
        // Every run below uses the empty runtime folder, so injection into each given jar is
        // expected to fail.
        val others = sdks.filter { it.network != MediationNetwork.VUNGLE }
        val vungle = sdks.filter { it.network == MediationNetwork.VUNGLE }
        // the other networks' failures pass; only the final check fails, for the named network
        assertThrows(InjectionException::class.java) {
            // The Vungle jar is absent here, so the failure comes from the final per-network
            // check, whose message must contain vungle.
            runMain("other-networks", "no-runtime", others, "failIfInjectionProblemWithNetwork" to "Vungle")
        }.let { assertTrue(it.message!!, "vungle" in it.message!!) }
        // The path is written out because runMain threw before returning it; InjectionStatus
        // exists there, with the applovin flag false.
        assertEquals(false, status(File("target/injection-test/other-networks"), "applovin"))
        // the named network's jar fails at once, before InjectionStatus is written
        assertThrows(InjectionException::class.java) {
            runMain("named-network", "no-runtime", vungle, "failIfInjectionProblemWithNetwork" to "Vungle")
        }.let { assertEquals("Error when injecting code", it.message) }
        // No com folder means no InjectionStatus class was written before the exception.
        assertFalse(File("target/injection-test/named-network/com").exists())
        // failIfInjectionProblem fails at any network's jar
        assertThrows(InjectionException::class.java) {
            // Only the first jar, AppLovin's, is passed; the global setting ends the run at its
            // failure with the generic message.
            runMain("any-network", "no-runtime", others.take(1), "failIfInjectionProblem" to "true")
        }.let { assertEquals("Error when injecting code", it.message) }
    }
}
