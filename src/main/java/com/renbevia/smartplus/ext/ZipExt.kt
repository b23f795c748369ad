package com.renbevia.smartplus.ext

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A zip stream that writes this file anew. */
fun File.zipOutputStream(): ZipOutputStream = ZipOutputStream(outputStream().buffered())

/** Writes the files at [paths] into this zip, each under its own name, then closes the zip. */
fun ZipOutputStream.zipFrom(vararg paths: String) = use {
    for (path in paths) {
        val file = File(path)
        putNextEntry(ZipEntry(file.name))
        file.inputStream().use { input -> input.copyTo(this) }
        closeEntry()
    }
}
