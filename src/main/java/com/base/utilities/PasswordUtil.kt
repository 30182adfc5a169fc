/*
 * Derives a book's EPUB password by AES-CBC encrypting the UTF-8 book id under a fixed key and
 * Base64-encoding the ciphertext. getEpubPassword calls get, which builds the key and IV; encrypt
 * sets up the Bouncy Castle cipher and process runs the bytes through it. Because the key and IV
 * never change, the same id always yields the same password.
 */
package com.base.utilities

import java.nio.charset.Charset

import org.apache.commons.codec.binary.Base64
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

class PasswordUtil {

    companion object {
        fun getEpubPassword(bookId: String): String {
            return get(bookId, "EPUB_KEY_PLACEHOLDER")
        }

        private fun get(bookId: String, key: String): String {
            val bookIdBytes = bookId.toByteArray(Charset.forName("UTF-8"))

            val ivBytes = ByteArray(16)

            // key is copied into a zero-padded 32 byte AES key
            val secretKey = ByteArray(32)
            var i = 0
            // The key must be at most 32 UTF-8 bytes, or the copy runs past secretKey and throws.
            while (i < key.toByteArray(Charset.forName("UTF-8")).size) {
                secretKey[i] = key.toByteArray(Charset.forName("UTF-8"))[i]
                i++
            }
            val encrypted = encrypt(bookIdBytes, secretKey, ivBytes)

            return String(Base64.encodeBase64(encrypted))
        }

        private fun process(cipher: PaddedBufferedBlockCipher, value: ByteArray): ByteArray {

            val result = ByteArray(cipher.getOutputSize(value.size))
            val ctLength = cipher.processBytes(value, 0, value.size, result, 0)

            // processBytes and doFinal together produce the padded ciphertext, and output trims
            // the buffer to that length. For example, a 10-byte id gives 16 bytes and a 16-byte id
            // gives 32, because a full padding block is added. These become 24 and 44 Base64
            // characters.
            val output = ByteArray(ctLength + cipher.doFinal(result, ctLength))
            System.arraycopy(result, 0, output, 0, output.size)

            return output
        }

        @Throws(Exception::class)
        private fun encrypt(value: ByteArray, rawKey: ByteArray, ivBytes: ByteArray): ByteArray {
            val cipher = PaddedBufferedBlockCipher(CBCBlockCipher(AESEngine()))
            cipher.init(true, ParametersWithIV(KeyParameter(rawKey), ivBytes))
            return process(cipher, value)
        }
    }
}
