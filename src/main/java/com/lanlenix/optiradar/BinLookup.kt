package com.lanlenix.optiradar

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A2 (código de país de dos letras) → bandera emoji (regional indicators): "MX" → 🇲🇽. */
fun flagEmoji(a2: String?): String? {
    val code = a2?.trim()?.uppercase() ?: return null
    // Only two ASCII capitals after trimming and uppercasing are accepted; anything else gives
    // null so no broken flag is shown.
    if (code.length != 2 || code.any { it !in 'A'..'Z' }) return null
    // 'A' maps to 0x1F1E6 and each later letter adds its offset, e.g. "MX" becomes indicators M
    // (0x1F1F2) and X (0x1F1FD).
    val base = 0x1F1E6 - 'A'.code // desplazamiento: 'A' + base = indicador regional A
    return code.map { String(Character.toChars(base + it.code)) }.joinToString("")
}

object BinLookup {
    /** Direcciones base de los dos servicios; se cambian para apuntar a un servidor de pruebas. */
    var handyBase = "https://data.handyapi.com"
    var binlistBase = "https://lookup.binlist.net"

    /* binlist.net: scheme "visa"/"mastercard", type "credit"/"debit", brand p.ej. "Visa/Debit Traditional",
     *   bank.name / bank.phone / bank.url, country.name / country.alpha2. 200 = BIN encontrado,
     *   404 = BIN desconocido.
     *   handyapi.com: devuelve Issuer, Scheme, Type, CardTier y Country (sin teléfono ni URL del banco). */
    private fun clean(v: String?): String? = if (v.isNullOrBlank() || v == "null") null else v

    /** "visa" → "Visa". binlist entrega scheme en minúsculas. */
    private fun titleScheme(v: String?): String? = clean(v)?.lowercase()?.replaceFirstChar { it.uppercase() }

    /**
     * Malformed JSON and responses without bank, scheme or brand both yield null, letting the
     * caller fall back to the next service.
     */
    fun parse(json: String): BinInfo? = runCatching {
        val o = JSONObject(json)
        val bank = o.optJSONObject("bank")
        val country = o.optJSONObject("country")
        BinInfo(
            bank = clean(bank?.optString("name")),
            scheme = titleScheme(o.optString("scheme")),
            type = clean(o.optString("type")),
            brand = clean(o.optString("brand")),
            country = clean(country?.optString("name")),
            bankPhone = clean(bank?.optString("phone")),
            bankUrl = clean(bank?.optString("url")),
            countryA2 = clean(country?.optString("alpha2")),
        )
    }.getOrNull()?.takeIf { it.hasData() }

    /** handyapi.com. Respuesta {"Status":"SUCCESS","Issuer":"BANAMEX",
     *  "Scheme":"visa","Type":"Credit","CardTier":"Signature","Country":{"A2":"MX","Name":"Mexico"}}.
     *  Si Status no es "SUCCESS" → null. */
    fun parseHandy(json: String): BinInfo? = runCatching {
        val o = JSONObject(json)
        // Any other Status returns null inside runCatching, so a failed lookup is
        // indistinguishable from unparseable JSON to the caller.
        if (o.optString("Status") != "SUCCESS") return@runCatching null
        val country = o.optJSONObject("Country")
        BinInfo(
            bank = clean(o.optString("Issuer")),
            scheme = titleScheme(o.optString("Scheme")),
            type = clean(o.optString("Type"))?.lowercase(),
            brand = clean(o.optString("CardTier")),
            country = clean(country?.optString("Name")),
            bankPhone = null,
            bankUrl = null,
            countryA2 = clean(country?.optString("A2")),
        )
    }.getOrNull()?.takeIf { it.hasData() }

    /** Una sola línea: "Banco · Visa Traditional · credit · 🇲🇽 Mexico · web · tel: …". Nunca inventa. */
    fun describe(i: BinInfo): String = buildList {
        i.bank?.let { add(it) }
        // Without a two-letter code the country name appears alone, with no leading space.
        val country = i.country?.let { country -> "${flagEmoji(i.countryA2)?.plus(" ") ?: ""}$country" } // país CON bandera
        /* el marcador central: si hay marca del producto (Traditional/Titanium…) úsala; si no el esquema;
         * seguida del tipo y del país. */
        (listOfNotNull(i.brand ?: i.scheme, i.type, country).joinToString(" · ").takeIf { it.isNotEmpty() })
            ?.let { add(it) }
        i.bankUrl?.let { add(it) }
        i.bankPhone?.let { add("tel: $it") }
    }.joinToString(" · ")

    private fun httpJson(url: String, headers: Map<String, String>, parser: (String) -> BinInfo?): Pair<BinInfo?, String?> {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                connectTimeout = 8000; readTimeout = 8000
            }
            try {
                // The return inside try still runs the finally, so the connection is disconnected
                // on every status branch.
                return when (val code = c.responseCode) {
                    200 -> parser(c.inputStream.bufferedReader().use { it.readText() })
                        ?.let { it to null } ?: (null to "sin datos de este BIN")
                    404 -> null to "BIN no encontrado"
                    429 -> null to "límite del servicio"
                    else -> null to "error del servicio ($code)"
                }
            } finally { c.disconnect() }
        } catch (e: Exception) {
            // Timeouts, DNS failures and malformed URLs all end here as a message, never as a
            // thrown exception.
            null to "sin conexión (${e.message ?: e.javaClass.simpleName})"
        }
    }

    /** Busca el BIN: primero handyapi; si no resuelve, binlist. */
    suspend fun fetch(binDigits: String): Pair<BinInfo?, String?> = withContext(Dispatchers.IO) {
        // Spaces and dashes are dropped first, so "4152 3131" becomes "41523131"; more than 8
        // digits are cut to 8.
        val bin = binDigits.filter { it.isDigit() }.take(8)
        if (bin.length < 6) return@withContext null to "BIN demasiado corto"

        val (info1, err1) = httpJson("$handyBase/bin/$bin", emptyMap(), ::parseHandy)
        if (info1 != null) return@withContext info1 to null

        // Reached only when handyapi returned no usable info, whatever its status code was.
        val (info2, err2) = httpJson("$binlistBase/$bin", mapOf("Accept-Version" to "3", "Accept" to "application/json"), ::parse)
        if (info2 != null) return@withContext info2 to null

        // The first service's error wins when both fail, so a binlist 404 is hidden behind a
        // handyapi error message.
        null to (err1 ?: err2 ?: "No se pudo identificar el BIN.")
    }
}
