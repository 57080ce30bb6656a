package com.lanlenix.optiradar

import android.content.Context
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Cifrado AES-256-GCM de los historiales. La clave se crea al azar la primera vez y queda en las
 * preferencias privadas de la app. El texto cifrado es Base64(IV de 12 bytes + datos + etiqueta).
 */
object Crypt {
    private const val SP = "opticard_crypt"
    @Volatile private var key: SecretKey? = null

    @Synchronized
    fun init(ctx: Context) {
        // Later calls keep the first key and never re-read the preferences.
        if (key != null) return
        val sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
        val stored = sp.getString("key", null)
        key = if (stored != null) SecretKeySpec(Base64.getDecoder().decode(stored), "AES")
        else KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also {
            // commit() writes synchronously, so the key is stored before any text is encrypted
            // with it.
            sp.edit().putString("key", Base64.getEncoder().encodeToString(it.encoded)).commit()
        }
    }

    fun enc(plain: String): String {
        // A fresh random IV per call; GCM must not reuse an IV under the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        // key!! throws if init() has not run first.
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key!!, GCMParameterSpec(128, iv)) }
        return Base64.getEncoder().encodeToString(iv + c.doFinal(plain.toByteArray()))
    }

    /** null si no se puede descifrar (otra clave, datos dañados o no es Base64). */
    fun dec(data: String): String? = runCatching {
        val raw = Base64.getDecoder().decode(data.trim())
        // The first 12 bytes are the IV. A wrong key or altered bytes fail the tag check in
        // doFinal, and runCatching turns that into null.
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key!!, GCMParameterSpec(128, raw, 0, 12)) }
        String(c.doFinal(raw, 12, raw.size - 12))
    }.getOrNull()
}
