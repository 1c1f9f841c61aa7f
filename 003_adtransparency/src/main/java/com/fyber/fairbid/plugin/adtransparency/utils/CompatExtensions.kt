package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CtClass
import org.gradle.api.artifacts.DependencyResolveDetails

internal fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean =
    this.file?.shouldProcess(list) ?: false

internal fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    if (this.file != null) {
        for ((mediationNetwork, list) in tpnInfoCollector.tpnInfoMap) {
            for (tpnInfo in list) {
                // For name "x" and version "1.2" this gives "x-1.2". The first network with a
                // matching entry wins.
                val inJarName = "${tpnInfo.name}-${tpnInfo.version}"
                val inJarGroup = "${tpnInfo.group}:${tpnInfo.name}:${tpnInfo.version}"
                val isInJarName =
                    this.file.name.contains(inJarName) || this.name.contains(inJarGroup)
                // A downloaded SDK jar named like "fairbid-sdk-release.jar" has no version, so the
                // name checks above miss it.
                val isDownloadedFairBidSdk =
                    Regex(".*${tpnInfo.name}-release.*\\.jar").matches(this.file.name)
                            && tpnInfo.name == "fairbid-sdk" && tpnInfo.group == "com.fyber"

                if (isInJarName || isDownloadedFairBidSdk) {
                    return mediationNetwork
                }
            }
        }
    }
    return null
}

internal fun DependencyResolveDetails.isFairBidMediation(): Boolean {
    return TpnMappings.packageToTpn.any {
        it.first == "${this.requested.group}:${this.requested.name}"
    }
}

internal fun CtClass.asClassFileName(): String = "${this.name.replace('/', '.')}.class"

/**
 * "a.b.C" becomes "a/b/C.class".
 */
internal fun CtClass.toJarPath(): String = "${this.name.replace('.', '/')}.class"

/**
 * Rewrites this archive in place without the entries whose exact paths are in files, such as
 * "a/b/C.class". Directory entries are always dropped, and only names and bytes are kept.
 */
internal fun File.removeFiles(files: Collection<String>): File {
    // Deleting the new temp file leaves a unique free path for the rename or copy to take.
    val temporaryFile = File.createTempFile(this.name, null)
    temporaryFile.mkdirs()
    temporaryFile.delete()

    // When renaming fails, the bytes are copied instead, and the original is overwritten at 67.
    if (!this.renameTo(temporaryFile)) {
        runCatching {
            this.copyTo(temporaryFile)
        }.onFailure {
            throw RuntimeException(
                "Could not rename the file ${this.absolutePath} to ${temporaryFile.absolutePath}",
                it
            )
        }
    }
    val buf = ByteArray(1024)
    val zin = ZipInputStream(FileInputStream(temporaryFile))
    val out = ZipOutputStream(FileOutputStream(this))

    var len = 0

    var entry = zin.nextEntry
    while (entry != null) {
        var name = entry.name
        if (!entry.isDirectory) {
            if (files.contains(name)) {
                name = null
            }
            if (name != null) {
                // Add ZIP entry to output stream.
                out.putNextEntry(ZipEntry(name))
                // Transfer bytes from the ZIP file to the output file
                len = zin.read(buf)
                while (len > 0) {
                    out.write(buf, 0, len)
                    len = zin.read(buf)
                }
            }
        }
        entry = zin.nextEntry
    }

    // Close resources
    zin.close()
    out.close()

    temporaryFile.delete()
    return this
}

internal fun JarInput.getListOfClasses(): List<String> = this.file.getListOfClasses()
