package com.base.utilities

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * Unpacks a plain (unencrypted) zip file into location, which ends with a separator. Entries keep
 * their names, and their folders are created.
 */
class DecompressZipUtil(private val zipFile: String, private val location: String) {

    /**
     * Each file is written under its name plus tmpSuffix and renamed once complete, so a half
     * written page never counts as present. IO errors are thrown to the caller.
     */
    fun unzip(tmpSuffix: String) {
        ZipInputStream(FileInputStream(zipFile)).use { zipInputStream ->
            var entry = zipInputStream.nextEntry
            while (entry != null) {
                val file = File(location + entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    val tmpFile = File(location + entry.name + tmpSuffix)
                    BufferedOutputStream(FileOutputStream(tmpFile)).use { os ->
                        DownloadZipUtil.copyStream(zipInputStream, os)
                    }
                    tmpFile.renameTo(file)
                }
                zipInputStream.closeEntry()
                entry = zipInputStream.nextEntry
            }
        }
    }
}
