package com.lanlenix.optiradar

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Detector de update disponible, SIN auto-instalación.
 * Consulta el JSON de versión publicado — nada más. Si falla
 * cualquier cosa (sin red, endpoint caído), devuelve null en silencio.
 * El breve "notes" acompaña al update.
 */
object UpdateCheck {
    /** Dirección base del servidor de descargas; se cambia para apuntar a un servidor de pruebas. */
    var base = "https://downloads.example"

    data class Update(val version: String, val url: String, val notes: String)

    /** Compara versiones numéricas "1.3.0" vs "1.2.0" (componente a componente). */
    fun isNewer(latest: String, current: String): Boolean {
        /**
         * Non-digit characters are dropped from each part, so "1.3.0-beta" gives [1, 3, 0] and an
         * empty part counts as 0.
         */
        fun parts(v: String) = v.trim().split(".").map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val l = parts(latest); val c = parts(current)
        /**
         * A missing component counts as 0, so "1.2" and "1.2.0" compare equal and the result is
         * false.
         */
        for (i in 0 until maxOf(l.size, c.size)) {
            val a = l.getOrNull(i) ?: 0; val b = c.getOrNull(i) ?: 0
            if (a != b) return a > b
        }
        return false
    }

    /** Parser puro para poder testearlo sin red. null si el JSON no es válido. */
    fun parse(json: String): Update? = try {
        val o = JSONObject(json)
        val version = o.optString("version"); val url = o.optString("url")
        // Version and url must both be non-blank; notes may be empty.
        if (version.isNotBlank() && url.isNotBlank()) Update(version, url, o.optString("notes")) else null
    } catch (e: Throwable) { null }

    /** Consulta la versión publicada; devuelve el update solo si es más nueva. */
    suspend fun check(current: String): Update? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/assets/opticard-version.json").openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000; readTimeout = 6000
            }
            // Only HTTP 200 is accepted; a redirect or error status returns null without reading
            // the body.
            if (conn.responseCode != 200) return@withContext null
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val u = parse(json) ?: return@withContext null
            if (isNewer(u.version, current)) u else null
        } catch (e: Exception) {
            null
        } finally {
            // Disconnect runs on every path, including the early returns.
            conn?.disconnect()
        }
    }
}
