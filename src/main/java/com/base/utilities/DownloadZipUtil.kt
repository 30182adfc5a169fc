/*
 * Downloads a URL into a file by streaming it into a temporary file in tmpDir and then renaming
 * that file onto the target, so the target never holds a partial download. download opens the URL
 * stream and passes both streams to copyStream, which rejects a null input and allocates an
 * 8192-byte buffer before the buffered overload copies to end of stream. On any failure the
 * temporary file is deleted, both streams are closed and the error is rethrown, with IOException
 * wrapped in RuntimeException.
 */
package com.base.utilities

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import timber.log.Timber

class DownloadZipUtil {
    companion object {
        fun download(url: String?, output: File, tmpDir: File) {
            var tmp: File? = null
            var input: InputStream? = null
            var os: OutputStream? = null
            try {
                Timber.d("Downloading url: $url")
                // The temporary file is created in tmpDir, and renameTo may fail when tmpDir and
                // output are on different filesystems, which ends in the IOException below.
                tmp = File.createTempFile("download", ".tmp", tmpDir)
                val urlObj = URL(url)
                input = urlObj.openStream()
                os = BufferedOutputStream(FileOutputStream(tmp))
                copyStream(input, os)
                // Closed before the rename, so output appears only with all its data, and a failed
                // final write or rename fails the download.
                os.close()
                // renameTo signals failure by returning false rather than throwing, so it is
                // turned into an IOException to reach the cleanup path.
                if (!tmp.renameTo(output)) throw IOException("Could not rename $tmp to $output")
            } catch (e: Throwable) {
                try {
                    tmp?.delete()
                } catch (e2: Exception) {
                }

                try {
                    input?.close()
                } catch (e2: Exception) {
                }

                try {
                    os?.close()
                } catch (e2: Exception) {
                }

                // Checked IOExceptions leave as unchecked RuntimeExceptions; errors and other
                // exceptions propagate unchanged.
                if (e is IOException) {
                    throw RuntimeException(e)
                } else {
                    throw e
                }
            }

            // On success the input stream is closed here (the output one already is), and close
            // errors are ignored.
            try {
                input?.close()
            } catch (e2: Exception) {
            }

            try {
                os?.close()
            } catch (e2: Exception) {
            }

        }

        @Throws(IOException::class)
        fun copyStream(inputStream: InputStream?, os: OutputStream) {
            val bufferSize = 8192
            val buffer = ByteArray(bufferSize)
            // A null stream fails with a bare NullPointerException before any bytes are copied.
            if (inputStream == null) {
                throw NullPointerException()
            } else {
                copyStream(inputStream, os, buffer, bufferSize)
            }
        }

        @Throws(IOException::class)
        fun copyStream(inputStream: InputStream, os: OutputStream, buffer: ByteArray, bufferSize: Int) {
            try {
                var bytesRead = 0
                do {
                    // bufferSize must not exceed buffer.size or read throws; each chunk is written
                    // at once, and os is neither flushed nor closed here, which is left to the
                    // caller.
                    bytesRead = inputStream.read(buffer, 0, bufferSize)
                    if (bytesRead == -1) {
                        break
                    }
                    os.write(buffer, 0, bytesRead)
                } while (true)
            } catch (e: IOException) {
                throw e
            }
        }
    }
}
