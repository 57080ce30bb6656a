/*
 * Stores a capped list of EMV card reads as one encrypted JSON array in the app's files directory,
 * and turns each stored card into readable text. load reads, decrypts and parses the file, and
 * save serializes, encrypts and writes it. certToJson and certFromJson map the same keys both
 * ways. A text field that is absent on load comes back as the "(no disponible)" placeholder, and
 * certToText and appendField check for that placeholder to leave lines out. load calls Crypt.init
 * before it decrypts anything.
 */
package com.lanlenix.optiradar

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persiste las lecturas EMV (tags completos) cifradas en emv.json; se guardan como máximo MAX lecturas.
 */
object EmvStore {
    private const val FILE = "emv.json"
    /**
     * save writes only the first MAX entries in list order. For example, a list of 60 reads is
     * stored as its first 50, and the last 10 are lost.
     */
    private const val MAX = 50

    /**
     * Any exception here yields an empty list instead of a partial one. That includes failed
     * decryption, malformed JSON, or a read that lacks "at" or "certs".
     */
    fun load(ctx: Context): List<EmvRead> = runCatching {
        Crypt.init(ctx)
        // The lambda passed to SafeFile.read accepts content only if it decrypts. When read
        // returns null, load returns an empty list straight away.
        val s = SafeFile.read(File(ctx.filesDir, FILE)) { Crypt.dec(it) != null } ?: return emptyList()
        // The content is decrypted a second time here. If that now fails, the !! throws, and
        // runCatching turns the throw into an empty list.
        val plain = Crypt.dec(s)!!
        val arr = JSONArray(plain)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // "certs" is required, so a single read without it makes getJSONArray throw and
            // discards every read.
            val certs = o.getJSONArray("certs")
            EmvRead(
                at = o.getLong("at"),
                certs = (0 until certs.length()).map { j -> certFromJson(certs.getJSONObject(j)) },
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Unlike load, failures are not swallowed here. The caller receives them as a failed Result.
     */
    fun save(ctx: Context, l: List<EmvRead>): Result<Unit> = runCatching {
        val arr = JSONArray()
        l.take(MAX).forEach { r ->
            arr.put(JSONObject().put("at", r.at).put("certs", JSONArray().apply {
                r.certs.forEach { put(certToJson(it)) }
            }))
        }
        // The whole file is replaced by the encrypted text of the new array. Reads from the old
        // file are not kept.
        SafeFile.write(File(ctx.filesDir, FILE), Crypt.enc(arr.toString()))
    }

    /**
     * The keys must stay identical to those read in certFromJson. transactionLog is written as a
     * JSON array and allTags as a nested object.
     */
    fun certToJson(c: Emv.EmvCert) = JSONObject()
        .put("aid", c.aid).put("appLabel", c.appLabel).put("chipVersion", c.chipVersion)
        .put("issuerPubKeyAlgo", c.issuerPubKeyAlgo).put("issuerPubKeyLen", c.issuerPubKeyLen)
        .put("issuerPubKey", c.issuerPubKey).put("cardPubKey", c.cardPubKey)
        .put("certExpiry", c.certExpiry).put("effectiveDate", c.effectiveDate)
        .put("issuerCountry", c.issuerCountry).put("cardholderName", c.cardholderName)
        .put("iccCert", c.iccCert).put("cryptogramInfoData", c.cryptogramInfoData)
        .put("pan", c.pan).put("cryptogram", c.cryptogram).put("adf", c.adf)
        .put("panSequence", c.panSequence).put("atc", c.atc)
        .put("lastOnlineAtc", c.lastOnlineAtc).put("pinTryCounter", c.pinTryCounter)
        .put("aip", c.aip).put("usageControl", c.usageControl)
        .put("appCurrency", c.appCurrency).put("serviceCode", c.serviceCode)
        .put("cvmList", c.cvmList).put("iacDefault", c.iacDefault)
        .put("iacDenial", c.iacDenial).put("iacOnline", c.iacOnline)
        .put("transactionLog", JSONArray(c.transactionLog))
        .put("allTags", JSONObject().apply { c.allTags.forEach { (k, v) -> put(k, v) } })

    /**
     * An absent key gives the "(no disponible)" placeholder instead of an exception. This lets
     * older or partial entries still load.
     */
    private fun optText(o: JSONObject, key: String) =
        o.optString(key, "(no disponible)")

    /**
     * The card fields are optional and fall back to placeholders or defaults, so only the outer
     * "at" and "certs" can make a load fail.
     */
    fun certFromJson(o: JSONObject) = Emv.EmvCert(
        aid = optText(o, "aid"),
        appLabel = optText(o, "appLabel"),
        chipVersion = optText(o, "chipVersion"),
        issuerPubKeyAlgo = optText(o, "issuerPubKeyAlgo"),
        issuerPubKeyLen = o.optInt("issuerPubKeyLen", 0),
        issuerPubKey = optText(o, "issuerPubKey"),
        cardPubKey = optText(o, "cardPubKey"),
        certExpiry = optText(o, "certExpiry"),
        effectiveDate = optText(o, "effectiveDate"),
        issuerCountry = optText(o, "issuerCountry"),
        cardholderName = optText(o, "cardholderName"),
        iccCert = optText(o, "iccCert"),
        cryptogramInfoData = optText(o, "cryptogramInfoData"),
        pan = optText(o, "pan"),
        cryptogram = optText(o, "cryptogram"),
        adf = optText(o, "adf"),
        panSequence = optText(o, "panSequence"),
        atc = optText(o, "atc"),
        lastOnlineAtc = optText(o, "lastOnlineAtc"),
        pinTryCounter = optText(o, "pinTryCounter"),
        aip = optText(o, "aip"),
        usageControl = optText(o, "usageControl"),
        appCurrency = optText(o, "appCurrency"),
        serviceCode = optText(o, "serviceCode"),
        cvmList = optText(o, "cvmList"),
        iacDefault = optText(o, "iacDefault"),
        iacDenial = optText(o, "iacDenial"),
        iacOnline = optText(o, "iacOnline"),
        transactionLog = o.optJSONArray("transactionLog")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
        allTags = o.optJSONObject("allTags")?.let { t ->
            val m = sortedMapOf<String, String>()
            // The tags are copied into a sorted map, so the full tag list prints in key order
            // whatever order the JSON had.
            t.keys().forEach { k -> m[k] = t.getString(k) }
            m
        } ?: emptyMap(),
    )

    /** Texto legible de la tarjeta; bankOverride, si se da, sustituye al banco identificado a partir del PAN. */
    fun certToText(c: Emv.EmvCert, bankOverride: String? = null): String {
        // The card is titled by its application label, or by the AID when no label was stored.
        val name = if (c.appLabel != "(no disponible)") c.appLabel else c.aid
        return buildString {
            appendLine("🏦 $name")
            appendLine("AID: ${c.aid}")
            appendField("Versión app (9F08)", c.chipVersion)
            // This line is printed only for a positive key length, as in "RSA-1024 bits".
            if (c.issuerPubKeyLen > 0) appendLine("Cert. clave pública emisor (90): ${c.issuerPubKeyAlgo}-${c.issuerPubKeyLen} bits")
            appendField("Vence (5F24)", c.certExpiry)
            appendField("Emitida (5F25)", c.effectiveDate)
            appendField("País emisor (5F28)", c.issuerCountry)
            appendField("Titular (5F20)", c.cardholderName)
            appendField("Contador transacciones (ATC, 9F36)", c.atc)
            appendField("Último ATC online (9F13)", c.lastOnlineAtc)
            appendField("Intentos de PIN restantes (9F17)", c.pinTryCounter)
            appendField("Capacidades (AIP, 82)", c.aip)
            appendField("Control de uso (AUC, 9F07)", c.usageControl)
            appendField("Moneda de la app (9F42)", c.appCurrency)
            appendField("Service code (5F30)", c.serviceCode)
            appendField("CVM List (8E)", c.cvmList)
            appendField("IAC Default (9F0D)", c.iacDefault)
            appendField("IAC Denial (9F0E)", c.iacDenial)
            appendField("IAC Online (9F0F)", c.iacOnline)
            // The transaction log is printed one entry per line, after a count.
            if (c.transactionLog.isNotEmpty()) {
                appendLine("Últimas transacciones de la tarjeta (${c.transactionLog.size}):")
                c.transactionLog.forEach { appendLine("  • $it") }
            }
            // The BIN, issuer, Luhn and PAN lines appear only when a PAN was stored. A given
            // bankOverride replaces the issuer looked up from the PAN.
            if (c.pan != "(no disponible)") {
                val scheme = CardIntel.scheme(c.pan)
                val prod = CardIntel.productType(c.appLabel)?.let { " · $it" } ?: ""
                appendLine("Red (por BIN): $scheme$prod")
                appendLine("BIN/IIN: ${CardIntel.bin(c.pan)}")
                appendLine("Banco emisor: ${bankOverride ?: CardIntel.issuer(c.pan) ?: "no identificado"}")
                appendLine("Número válido (Luhn): ${if (CardIntel.luhnValid(c.pan)) "sí" else "no"}")
                // The digits are grouped in fours, so "1234567812345678" becomes "1234 5678 1234
                // 5678".
                appendLine("Número (PAN, 5A): ${c.pan.chunked(4).joinToString(" ")}")
                appendField("Secuencia PAN (5F34)", c.panSequence)
            }
            // This line is printed for every card, whatever data was read.
            appendLine("CVC/CVV: (no disponible) — no está en el chip (sólo impreso)")
            // A blank line sets off the raw tag dump, and each tag is listed with the name from
            // Emv.tagName.
            if (c.allTags.isNotEmpty()) {
                appendLine("")
                appendLine("— Todos los tags EMV (${c.allTags.size}) —")
                c.allTags.forEach { (k, v) -> appendLine("$k (${Emv.tagName(k)}): $v") }
            }
        }.trimEnd()
    }

    private fun StringBuilder.appendField(label: String, value: String) {
        // A field is printed only when it is neither the placeholder nor empty.
        if (value != "(no disponible)" && value.isNotEmpty()) appendLine("$label: $value")
    }

    /** Texto completo de una lectura. */
    fun readToText(read: EmvRead, dateStr: String) =
        "Lectura EMV · $dateStr\n\n" + read.certs.joinToString("\n\n") { certToText(it) }
}
