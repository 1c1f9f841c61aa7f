/*
 * Helpers for working with javassist classes and with dependency files and jar archives: matching
 * files to collected dependency info, rewriting jars to drop or replace entries, listing a jar's
 * classes, and tagging behaviors with a marker annotation. Both jar rewriters move the original
 * aside to a temp path and stream the kept entries into a new archive written at the original
 * path. They then delete the temp copy. wasAlreadyVisited only reports true after markSnooped has
 * added the shared annotation.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CtBehavior
import javassist.CtClass
import javassist.bytecode.AnnotationsAttribute
import javassist.bytecode.ConstPool
import javassist.bytecode.MethodInfo
import javassist.bytecode.annotation.Annotation

/**
 * Replaces every '@' with '$', so "a@b" becomes "a$b".
 */
fun String.toJavassist(): String = this.replace("@", "\$")

// True when the file name refers to one of the given dependencies, or is the FairBid SDK release jar.
fun File.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean = when {
    // An empty list gives false, the same result any() would return.
    list.isEmpty() -> false
    else -> list.any {
        it.run {
            // A plain substring test, so with name "foo" and version "1.2" the file "foo-1.2.aar"
            // matches.
            val contains = "$name-$version" in this@shouldProcess.name || "$group:$name:$version" in this@shouldProcess.name
            // The regex must match the whole file name, and this branch applies only to the
            // dependency named fairbid-sdk in group com.fyber.
            val matches = Regex(".*$name-release.*\\.jar").matches(this@shouldProcess.name) && name == "fairbid-sdk" && group == "com.fyber"
            contains || matches
        }
    }
}

// Returns the network owning the first dependency that this file name refers to, or null.
fun File.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    // The first key in map iteration order whose dependencies match is returned, so a file
    // matching several networks gets whichever key is reached first.
    tpnInfoCollector.tpnInfoMap.forEach {
        it.value.forEach { tpnInfo ->
            val contains = "${tpnInfo.name}-${tpnInfo.version}" in this.name || "${tpnInfo.group}:${tpnInfo.name}:${tpnInfo.version}" in this.name
            val matches = Regex(".*${tpnInfo.name}-release.*\\.jar").matches(this.name) && tpnInfo.name == "fairbid-sdk" && tpnInfo.group == "com.fyber"
            if (contains || matches) {
                return it.key
            }
        }
    }
    return null
}
/**
 * Turns "a.b.C" into "a/b/C.class", the entry path inside a jar.
 */
fun CtClass.toJarPath(): String = name.replace('.', '/') + ".class"
fun CtClass.asClassFileName(): String = name.replace('/', '.') + ".class"
fun File.removeFiles(files: Collection<String>) = apply {
    // createTempFile makes a real file, and the delete leaves only a free unique path for the
    // rename or copy target.
    val tempFile = File.createTempFile(this.name, null).apply {
        mkdirs()
        delete()
    }

    // When the rename fails, the file is copied instead. copyTo needs a free target, which the
    // delete above ensures.
    if (!this.renameTo(tempFile)) {
        kotlin.runCatching {
            this.copyTo(tempFile)
        }.onFailure {
            throw RuntimeException("Could not rename the file ${this.absolutePath} to ${tempFile.absolutePath}", it)
        }
    }

    val buf = ByteArray(1024)

    val zin = ZipInputStream(FileInputStream(tempFile))
    // Opening this stream truncates the original, which is why all reading comes from the temp
    // copy.
    val out = ZipOutputStream(FileOutputStream(this))

    var entry: ZipEntry? = zin.getNextEntry()
    while (entry != null) {
        // Directory entries are never written to the new archive. Kept file entries get a fresh
        // ZipEntry carrying only the name.
        if (!entry.isDirectory) {
            val name = entry.name
            name.takeIf {
                it !in files
            }?.also {
                out.putNextEntry(ZipEntry(name))
                var len: Int
                // Copies the current entry in 1024-byte chunks until read reports the entry's end.
                while (zin.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
            }
        }
        entry = zin.getNextEntry()
    }

    zin.close()
    out.close()

    tempFile.delete()
}

fun File.addClasses(files: Collection<CtClass>) = apply {
    val tempFile = File.createTempFile(this.name, null).apply {
        mkdirs()
        delete()
    }

    if (!this.renameTo(tempFile)) {
        kotlin.runCatching {
            this.copyTo(tempFile)
        }.onFailure {
            throw RuntimeException("Could not rename the file ${this.absolutePath} to ${tempFile.absolutePath}", it)
        }
    }

    val buf = ByteArray(1024)

    val zin = ZipInputStream(FileInputStream(tempFile))
    val out = ZipOutputStream(FileOutputStream(this))

    var entry: ZipEntry? = zin.getNextEntry()
    // Existing entries at these paths are skipped so the rewritten classes added below do not
    // clash with duplicate entry names.
    val filesString = files.map {
        it.toJarPath()
    }

    while (entry != null) {
        if (!entry.isDirectory) {
            val name = entry.name
            name.takeIf {
                it !in filesString
            }?.also {
                out.putNextEntry(ZipEntry(name))
                var len: Int
                while (zin.read(buf).also { len = it } > 0) {
                    out.write(buf, 0, len)
                }
            }
        }
        entry = zin.nextEntry
    }

    // Deleting and then creating directories turns the temp file path into an empty directory.
    val tempDirectory = File.createTempFile(this.name, null).apply {
        delete()
        mkdirs()
    }
    files.forEach {
        // Each class is written under the directory at its package path.
        it.writeFile(tempDirectory.absolutePath)
    }
    mutableListOf<File>().also {
        listFilesForFolder(tempDirectory, it)
    }.forEach {
        if (!it.isDirectory) {
            val fis = FileInputStream(it)
            // With directory /tmp/x, the file /tmp/x/a/b/C.class becomes the entry "a/b/C.class".
            val relativeClassPath = it.absolutePath.substring(tempDirectory.absolutePath.length + 1).replace(File.separatorChar, '/')
            out.putNextEntry(ZipEntry(relativeClassPath))

            var len: Int
            while (fis.read(buf).also { len = it } > 0) {
                out.write(buf, 0, len)
            }
            fis.close()
        }
    }

    zin.close()
    out.close()

    tempDirectory.deleteRecursively()
    tempFile.delete()
}

/**
 * Returns entry names such as "a/b/C.class" as "a.b.C.class", keeping the suffix.
 */
fun File.getListOfClasses(): List<String> {
    val classNames = mutableListOf<String>()

    val zin = ZipInputStream(FileInputStream(this))
    var entry = zin.nextEntry
    while (null != entry) {
        if (!entry.isDirectory) {
            entry.name.takeIf {
                it.endsWith(".class")
            }?.also {
                classNames.add(entry.name.replace('/', '.'))
            }
        }
        entry = zin.nextEntry
    }
    zin.close()
    return classNames
}

/**
 * Walks the tree depth-first, adding regular files to the shared list. A null listFiles result
 * adds nothing.
 */
fun listFilesForFolder(folder: File, files: MutableList<File>): MutableList<File> =
    files.apply {
        folder.listFiles()?.forEach { fileEntry ->
            if (fileEntry.isDirectory) {
                listFilesForFolder(fileEntry, files)
            } else if (fileEntry.isFile) {
                files.add(fileEntry)
            }
        }
    }

fun CtBehavior.wasAlreadyVisited(): Boolean = hasAnnotation(SNOOPED_ANNOTATION)

// Adds the snooped annotation so the behavior is recognised as already visited.
fun CtBehavior.markSnooped() {
    val methodInfo: MethodInfo = this.methodInfo
    val constPool: ConstPool = methodInfo.constPool
    val annot = Annotation(SNOOPED_ANNOTATION, constPool)
    // Appends to the existing runtime-visible annotations attribute when there is one; otherwise
    // creates that attribute and attaches it.
    methodInfo.getAttribute(AnnotationsAttribute.visibleTag)
        ?.let { it as? AnnotationsAttribute }
        ?.also {
            it.addAnnotation(annot)
        } ?: run {
        val attr = AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag)
        attr.addAnnotation(annot)
        methodInfo.addAttribute(attr)
    }
}

/**
 * Captures the full printed trace, including causes, as a string.
 */
fun Throwable.stackTraceToString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    this.printStackTrace(pw)
    pw.flush()
    return sw.toString()
}

/**
 * Marker type name shared by the visit check and the marking step.
 */
private const val SNOOPED_ANNOTATION = "com.fyber.fairbid.adtransparency.SnoopysBeenHere"
