/*
 * Keeps the NFC history as an encrypted JSON array, written through SafeFile and read back with
 * its backup as fallback.
 */
package com.lanlenix.optiradar

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Historial NFC cifrado en nfc.json, como [EmvStore]; se guardan como máximo MAX lecturas. */
object NfcStore {
    private const val FILE = "nfc.json"
    private const val MAX = 50

    /** Un archivo ausente, ilegible o que no descifra da una lista vacía. */
    fun load(ctx: Context): List<NfcRead> = runCatching {
        Crypt.init(ctx)
        // Crypt.init must run first because dec and enc use its key. The validator requires the
        // text to decrypt, so a main file that fails falls back to the .bak copy.
        val s = SafeFile.read(File(ctx.filesDir, FILE)) { Crypt.dec(it) != null } ?: return emptyList()
        val arr = JSONArray(Crypt.dec(s)!!)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Any missing field throws and, through runCatching, empties the whole list.
            NfcRead(o.getLong("time"), o.getString("uid"), o.getString("kind"), o.getJSONArray("records").strings(), o.getJSONArray("info").strings())
        }
    }.getOrDefault(emptyList())

    /**
     * Failures come back as a Result instead of throwing.
     */
    fun save(ctx: Context, l: List<NfcRead>): Result<Unit> = runCatching {
        Crypt.init(ctx)
        val arr = JSONArray()
        // Only the first MAX entries, in the order given, are written.
        l.take(MAX).forEach { r ->
            arr.put(JSONObject().put("time", r.time).put("uid", r.uid).put("kind", r.kind)
                .put("records", JSONArray(r.records)).put("info", JSONArray(r.info)))
        }
        SafeFile.write(File(ctx.filesDir, FILE), Crypt.enc(arr.toString()))
    }

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }
}
