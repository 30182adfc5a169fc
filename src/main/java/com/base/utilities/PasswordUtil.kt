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
            val key_bytes = bookId.toByteArray(Charset.forName("UTF-8"))

            val iv_bytes = ByteArray(16)

            // key is copied into a zero-padded 32 byte AES key
            val secret_key = ByteArray(32)
            var i = 0
            while (i < key.toByteArray(Charset.forName("UTF-8")).size) {
                secret_key[i] = key.toByteArray(Charset.forName("UTF-8"))[i]
                i++
            }
            val m = encrypt(key_bytes, secret_key, iv_bytes)

            return String(Base64.encodeBase64(m))
        }

        private fun process(cipher: PaddedBufferedBlockCipher, value: ByteArray): ByteArray {

            val result = ByteArray(cipher.getOutputSize(value.size))
            val ctLength = cipher.processBytes(value, 0, value.size, result, 0)

            val val2 = ByteArray(ctLength + cipher.doFinal(result, ctLength))
            System.arraycopy(result, 0, val2, 0, val2.size)

            return val2
        }

        @Throws(Exception::class)
        private fun encrypt(value: ByteArray, raw_Key: ByteArray, iv_bytes: ByteArray): ByteArray {
            val cHiPer = PaddedBufferedBlockCipher(CBCBlockCipher(AESEngine()))
            cHiPer.init(true, ParametersWithIV(KeyParameter(raw_Key), iv_bytes))
            return process(cHiPer, value)
        }
    }
}
