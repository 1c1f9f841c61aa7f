/*
 * Reads a whole response stream as UTF-8 text, also as an InputStream extension.
 */
package com.fyber.fairbid

import java.io.InputStream

object StreamReader {
    @JvmStatic
    fun readStream(inputStream: InputStream): String = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}

fun InputStream.readAsString(): String = StreamReader.readStream(this)
