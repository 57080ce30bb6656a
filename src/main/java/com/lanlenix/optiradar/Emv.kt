/*
 * Reads contactless EMV payment applications over ISO-DEP and decodes their public data. emvCards
 * drives the exchange: the private apdu helper sends each command and keeps only 90 00 answers,
 * parseTlv turns each answer into a tree, and flatten merges primitive tags into one sorted map
 * per application. terminalValue fills the PDOL for GET PROCESSING OPTIONS, and logLine renders
 * transaction log records through parseDol. Each application becomes an EmvCert, and a non-empty
 * result is saved in front of EmvStore's earlier history.
 */
package com.lanlenix.optiradar

import android.content.Context
import android.nfc.Tag
import android.nfc.tech.IsoDep
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** EMV sin contacto: datos públicos de cada aplicación de pago, BER-TLV y nombres de tags. */
object Emv {
    /**
     * Placeholder placed in every EmvCert text field whose tag the card did not return.
     */
    const val NA = "(no disponible)"

    /** Datos públicos de una aplicación EMV; NA donde la tarjeta no los da. Valores en hex salvo los decodificados. */
    data class EmvCert(
        val aid: String,
        val appLabel: String,
        val chipVersion: String,
        val issuerPubKeyAlgo: String,
        val issuerPubKeyLen: Int,
        val issuerPubKey: String,
        val cardPubKey: String,
        val certExpiry: String,
        val effectiveDate: String,
        val issuerCountry: String,
        val cardholderName: String,
        val iccCert: String,
        val cryptogramInfoData: String,
        val pan: String,
        val cryptogram: String,
        val adf: String,
        val panSequence: String,
        val atc: String,
        val lastOnlineAtc: String,
        val pinTryCounter: String,
        val aip: String,
        val usageControl: String,
        val appCurrency: String,
        val serviceCode: String,
        val cvmList: String,
        val iacDefault: String,
        val iacDenial: String,
        val iacOnline: String,
        val transactionLog: List<String>,
        val allTags: Map<String, String>,
    )

    /** Objeto BER-TLV: tag en hex, valor y, si es construido, sus hijos. */
    class Tlv(val tag: String, val value: ByteArray, val children: List<Tlv>) {
        /**
         * Bit 0x20 of the first tag byte marks a constructed object: 0x6F has it set, 0x84 does
         * not.
         */
        val constructed get() = tag.substring(0, 2).toInt(16) and 0x20 != 0
    }

    /** BER-TLV: tags de varios bytes, longitudes 0x81/0x82/0x83; se saltan los 00/FF de relleno.
     *  Un objeto truncado termina el análisis con lo leído hasta él. */
    fun parseTlv(b: ByteArray, from: Int = 0, to: Int = b.size): List<Tlv> {
        val out = ArrayList<Tlv>()
        var i = from
        while (i < to) {
            val first = b[i].toInt() and 0xFF
            // Padding bytes between objects are skipped one at a time and never become tags.
            if (first == 0x00 || first == 0xFF) { i++; continue }
            val start = i++
            if (first and 0x1F == 0x1F) while (i < to && (b[i++].toInt() and 0x80) != 0) { }
            // When the low five bits of the first byte are all set, the loop above takes further
            // tag bytes while bit 0x80 is set, so 9F 38 becomes the tag "9F38".
            val tag = hex(b.copyOfRange(start, i))
            // A tag with no length byte after it ends the parse.
            if (i >= to) break
            var len = b[i++].toInt() and 0xFF
            // Long form: 0x81 is followed by one length byte and 0x82 by two, so 81 8A means 138
            // and 82 01 00 means 256. More than three length bytes, or fewer bytes left than
            // announced, stops the parse.
            if (len and 0x80 != 0) {
                val n = len and 0x7F
                if (n > 3 || i + n > to) break
                len = 0
                repeat(n) { len = (len shl 8) or (b[i++].toInt() and 0xFF) }
            }
            // A value that runs past the range stops the parse; objects already read are kept.
            if (i + len > to) break
            val node = Tlv(tag, b.copyOfRange(i, i + len), emptyList())
            // Children are parsed from the same buffer over the value's range, so they keep the
            // same truncation and padding rules.
            out.add(if (node.constructed) Tlv(tag, node.value, parseTlv(b, i, i + len)) else node)
            i += len
        }
        return out
    }

    /** Todos los objetos con ese tag, a cualquier profundidad. */
    fun List<Tlv>.all(tag: String): List<Tlv> = flatMap { (if (it.tag == tag) listOf(it) else emptyList()) + it.children.all(tag) }

    /** Tags primitivos → valor hex; si un tag se repite, vale el primero. */
    fun flatten(l: List<Tlv>, into: MutableMap<String, String>) {
        // Constructed objects add only their descendants, never a key of their own. putIfAbsent
        // keeps whatever the map already holds, including entries from earlier calls.
        l.forEach { if (it.constructed) flatten(it.children, into) else into.putIfAbsent(it.tag, hex(it.value)) }
    }

    /** DOL (PDOL, formato del registro): pares tag, longitud. */
    fun parseDol(b: ByteArray): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        var i = 0
        while (i < b.size) {
            val start = i++
            if (b[start].toInt() and 0x1F == 0x1F) while (i < b.size && (b[i++].toInt() and 0x80) != 0) { }
            if (i >= b.size) break
            // Each tag is followed by a single length byte. A tag at the very end without one is
            // dropped, so 9F66 04 9A 03 gives (9F66, 4) and (9A, 3).
            out.add(hex(b.copyOfRange(start, i)) to (b[i++].toInt() and 0xFF))
        }
        return out
    }

    /**
     * Upper-case hex without separators. unhex reverses it, ignores a trailing odd character and
     * throws on a non-hex pair.
     */
    fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }
    fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    /**
     * Keys are upper-case; tagName upper-cases its argument before the lookup.
     */
    private val NAMES = mapOf(
        "4F" to "AID", "50" to "Etiqueta de la aplicación", "57" to "Equivalente a pista 2",
        "5A" to "Número de tarjeta (PAN)", "5F20" to "Titular", "5F24" to "Fecha de caducidad",
        "5F25" to "Fecha de emisión", "5F28" to "País del emisor", "5F2A" to "Moneda de la transacción",
        "5F2D" to "Idiomas preferidos", "5F30" to "Service code", "5F34" to "Secuencia del PAN",
        "61" to "Plantilla de aplicación", "6F" to "Plantilla FCI", "70" to "Plantilla de registro",
        "77" to "Respuesta (formato 2)", "80" to "Respuesta (formato 1)", "82" to "AIP", "84" to "Nombre DF",
        "87" to "Prioridad de la aplicación", "8C" to "CDOL1", "8D" to "CDOL2", "8E" to "CVM List",
        "8F" to "Índice de clave pública CA", "90" to "Cert. clave pública del emisor",
        "92" to "Resto de clave del emisor", "94" to "AFL", "9A" to "Fecha de la transacción",
        "9C" to "Tipo de transacción", "9F02" to "Importe autorizado", "9F03" to "Otro importe",
        "9F07" to "AUC", "9F08" to "Versión de la aplicación", "9F0D" to "IAC Default", "9F0E" to "IAC Denial",
        "9F0F" to "IAC Online", "9F10" to "IAD", "9F11" to "Índice de tabla de códigos",
        "9F12" to "Nombre preferido", "9F13" to "Último ATC online", "9F17" to "Intentos de PIN restantes",
        "9F1A" to "País del terminal", "9F1F" to "Datos discrecionales de pista 1",
        "9F21" to "Hora de la transacción", "9F26" to "Criptograma de aplicación", "9F27" to "CID",
        "9F32" to "Exponente de clave del emisor", "9F36" to "ATC", "9F37" to "Número impredecible",
        "9F38" to "PDOL", "9F42" to "Moneda de la aplicación", "9F44" to "Exponente de moneda",
        "9F46" to "Cert. clave pública ICC", "9F47" to "Exponente de clave ICC", "9F48" to "Resto de clave ICC",
        "9F49" to "DDOL", "9F4A" to "Lista de tags SDA", "9F4B" to "Datos dinámicos firmados",
        "9F4C" to "Número dinámico ICC", "9F4D" to "Entrada del registro de transacciones",
        "9F4F" to "Formato del registro de transacciones", "9F66" to "TTQ", "9F6C" to "CTQ",
        "A5" to "Plantilla propietaria FCI", "BF0C" to "Datos discrecionales FCI",
    )

    /** Nombre de un tag EMV ("5F24" → "Fecha de caducidad"). */
    fun tagName(tag: String): String = NAMES[tag.uppercase()] ?: "desconocido"
}

private fun IsoDep.apdu(vararg head: Int, data: ByteArray = ByteArray(0)): ByteArray? {
    // Short-form APDU: the header bytes, then Lc and the data only when there is data, then Le 00
    // to accept any response length. SELECT of a 7-byte AID gives 00 A4 04 00 07 <AID> 00.
    val cmd = head.map { it.toByte() }.toByteArray() + (if (data.isEmpty()) ByteArray(0) else byteArrayOf(data.size.toByte()) + data) + 0
    // I/O errors from transceive are not caught here; they leave emvCards through its finally
    // block.
    val r = transceive(cmd)
    // Solo 90 00 es éxito; se devuelven los datos sin el estado.
    return if (r.size >= 2 && r[r.size - 2] == 0x90.toByte() && r[r.size - 1] == 0.toByte()) r.copyOf(r.size - 2) else null
}

/** Valor del terminal para un tag del PDOL; importe 0, México (0484) y lo no conocido a ceros. */
private fun terminalValue(tag: String, n: Int): ByteArray {
    // Country and currency both get 0484. The date is today's yyMMdd with each digit pair read as
    // hex, so digits 1 and 7 give the BCD byte 0x17. The unpredictable number is four random
    // bytes, and any other tag gets n zero bytes.
    val v = when (tag) {
        "9F66" -> byteArrayOf(0x36, 0x00, 0x40, 0x00)
        "9F1A", "5F2A" -> byteArrayOf(0x04, 0x84.toByte())
        "9A" -> SimpleDateFormat("yyMMdd", Locale.US).format(Date()).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        "9F37" -> ByteArray(4).also { SecureRandom().nextBytes(it) }
        else -> ByteArray(n)
    }
    // A value whose size differs from the PDOL length is replaced by n zeros, so the command data
    // always matches the PDOL.
    return if (v.size == n) v else ByteArray(n)
}

/** Una entrada del registro de transacciones según su formato (9F4F). */
private fun logLine(format: List<Pair<String, Int>>, rec: ByteArray): String {
    // Offset into the record, advanced only by fields that fit. A field that would run past the
    // end is dropped without advancing.
    var i = 0
    return format.mapNotNull { (t, n) ->
        if (i + n > rec.size) return@mapNotNull null
        val h = Emv.hex(rec.copyOfRange(i, i + n)); i += n
        // YYMMDD is shown as DD/MM/20YY and hhmmss as hh:mm:ss. Amounts lose leading zeros and get
        // two decimals, so 000000012345 → 123.45 and 000000000005 → 0.05. Currency and country
        // keep three digits (0484 → 484), and the ATC is shown in decimal (001A → 26).
        when (t) {
            "9A" -> "${h.substring(4, 6)}/${h.substring(2, 4)}/20${h.substring(0, 2)}"
            "9F21" -> h.chunked(2).joinToString(":")
            "9F02", "9F03" -> h.trimStart('0').padStart(3, '0').let { "${it.dropLast(2)}.${it.takeLast(2)}" }
            "5F2A" -> "moneda ${h.takeLast(3)}"
            "9F1A" -> "país ${h.takeLast(3)}"
            "9F36" -> "ATC ${h.toInt(16)}"
            else -> "${Emv.tagName(t)} $h"
        }
    }.joinToString(" · ")
}

/**
 * Lee una tarjeta EMV por ISO-DEP: SELECT PPSE, y por cada AID que lista, SELECT, GET PROCESSING
 * OPTIONS, READ RECORD de cada entrada del AFL, GET DATA (ATC, último ATC online, intentos de PIN,
 * formato del registro) y el registro de transacciones. Guarda la lectura en [EmvStore].
 * Lista vacía si la tarjeta no tiene PPSE.
 */
suspend fun emvCards(ctx: Context, tag: Tag): List<Emv.EmvCert> = withContext(Dispatchers.IO) {
    // A tag without ISO-DEP gives an empty list without connecting.
    val iso = IsoDep.get(tag) ?: return@withContext emptyList()
    val certs = try {
        iso.connect()
        // SELECT by name of the contactless payment directory. Any other status ends the read with
        // an empty list, after finally has closed the connection, and nothing is saved.
        val ppse = iso.apdu(0x00, 0xA4, 0x04, 0x00, data = "2PAY.SYS.DDF01".toByteArray()) ?: return@withContext emptyList()
        with(Emv) {
            // Each 61 entry is one application. Entries without 4F, or whose SELECT fails, are
            // dropped.
            parseTlv(ppse).all("61").mapNotNull { app ->
                val aid = app.children.all("4F").firstOrNull()?.value ?: return@mapNotNull null
                val fci = parseTlv(iso.apdu(0x00, 0xA4, 0x04, 0x00, data = aid) ?: return@mapNotNull null)
                // Sorted, so allTags is ordered by tag text. It is filled with the FCI, then GPO,
                // records and GET DATA; because flatten never overwrites, earlier sources win.
                val t = sortedMapOf<String, String>()
                flatten(fci, t)
                // Without a PDOL the command data is empty and is sent as 83 00.
                val pdol = fci.all("9F38").firstOrNull()?.let { parseDol(it.value) }.orEmpty()
                val pdolData = pdol.fold(ByteArray(0)) { acc, (tg, n) -> acc + terminalValue(tg, n) }
                // A failed GPO parses as an empty list, which leaves no AFL and so no records to
                // read.
                val gpo = parseTlv(iso.apdu(0x80, 0xA8, 0x00, 0x00, data = byteArrayOf(0x83.toByte(), pdolData.size.toByte()) + pdolData) ?: ByteArray(0))
                // Formato 1 (80: AIP + AFL) o formato 2 (77 con 82 y 94).
                val f1 = gpo.all("80").firstOrNull()?.value
                // A format 1 answer holds the 2-byte AIP and then the AFL. These are written
                // directly, before flatten adds the raw 80 value under its own key. Format 2
                // reaches 82 and 94 through flatten.
                if (f1 != null && f1.size >= 2) { t["82"] = hex(f1.copyOf(2)); t["94"] = hex(f1.copyOfRange(2, f1.size)) }
                flatten(gpo, t)
                // Byte values of the AFL. Each complete group of four is one entry, and a leftover
                // partial group is ignored.
                val afl = t["94"]?.chunked(2)?.map { it.toInt(16) }.orEmpty()
                for (e in 0 until afl.size / 4) {
                    // The SFI is the top five bits of the entry's first byte. Entry 08 01 03 00
                    // reads records 1 to 3 of SFI 1 with P2 0x0C; the low bits 4 make P1 a record
                    // number. If the first record is above the last, the range is empty.
                    val sfi = afl[e * 4] shr 3
                    for (rec in afl[e * 4 + 1]..afl[e * 4 + 2]) {
                        iso.apdu(0x00, 0xB2, rec, (sfi shl 3) or 4)?.let { flatten(parseTlv(it), t) }
                    }
                }
                // GET DATA puts the two tag bytes in P1 and P2. The answer is TLV, such as 9F36 02
                // 001A, and is merged like a record; failures are skipped.
                listOf("9F36", "9F13", "9F17", "9F4F").forEach { g ->
                    iso.apdu(0x80, 0xCA, g.substring(0, 2).toInt(16), g.substring(2).toInt(16))?.let { flatten(parseTlv(it), t) }
                }
                // Null when the card gave no log format, in which case the log is not read.
                val logFormat = t["9F4F"]?.let { parseDol(unhex(it)) }
                // 9F4D must be exactly two bytes: the SFI, used unshifted, and the record count.
                // 0B0A reads records 1 to 10 of SFI 11.
                val log = t["9F4D"]?.takeIf { logFormat != null && it.length == 4 }?.let { entry ->
                    val sfi = entry.substring(0, 2).toInt(16)
                    (1..entry.substring(2).toInt(16)).mapNotNull { rec ->
                        iso.apdu(0x00, 0xB2, rec, (sfi shl 3) or 4)?.let { logLine(logFormat!!, it) }
                    }
                }.orEmpty()
                fun v(k: String) = t[k] ?: Emv.NA
                // The hex value in decimal, 001A → 26.
                fun num(k: String) = t[k]?.toLongOrNull(16)?.toString() ?: Emv.NA
                // Six digits YYMMDD are shown as MM/YY; any other length gives NA.
                fun date(k: String) = t[k]?.takeIf { it.length == 6 }?.let { "${it.substring(2, 4)}/${it.substring(0, 2)}" } ?: Emv.NA
                // ISO-8859-1 text, trimmed. A blank value or a lone "/" counts as absent, so the
                // caller's fallback applies.
                fun ascii(k: String) = t[k]?.let { String(unhex(it), Charsets.ISO_8859_1).trim() }?.takeIf { it.isNotEmpty() && it != "/" }
                // appLabel falls back to the 50 in the directory entry. Key length is four bits
                // per hex character of 90 (256 characters → 1024, 0 if absent). Country, currency
                // and service code keep their last three digits. The PAN comes from 5A, or else
                // from track 2 up to its D separator, with trailing F padding removed.
                Emv.EmvCert(
                    aid = hex(aid),
                    appLabel = ascii("50") ?: app.children.all("50").firstOrNull()?.let { String(it.value).trim() } ?: Emv.NA,
                    chipVersion = v("9F08"),
                    issuerPubKeyAlgo = if ("90" in t) "RSA" else Emv.NA,
                    issuerPubKeyLen = (t["90"]?.length ?: 0) * 4,
                    issuerPubKey = v("90"),
                    cardPubKey = v("9F47"),
                    certExpiry = date("5F24"),
                    effectiveDate = date("5F25"),
                    issuerCountry = t["5F28"]?.takeLast(3) ?: Emv.NA,
                    cardholderName = ascii("5F20") ?: Emv.NA,
                    iccCert = v("9F46"),
                    cryptogramInfoData = v("9F27"),
                    pan = (t["5A"] ?: t["57"]?.substringBefore('D'))?.trimEnd('F') ?: Emv.NA,
                    cryptogram = v("9F26"),
                    adf = v("84"),
                    panSequence = v("5F34"),
                    atc = num("9F36"),
                    lastOnlineAtc = num("9F13"),
                    pinTryCounter = num("9F17"),
                    aip = v("82"),
                    usageControl = v("9F07"),
                    appCurrency = t["9F42"]?.takeLast(3) ?: Emv.NA,
                    serviceCode = t["5F30"]?.takeLast(3) ?: Emv.NA,
                    cvmList = v("8E"),
                    iacDefault = v("9F0D"),
                    iacDenial = v("9F0E"),
                    iacOnline = v("9F0F"),
                    transactionLog = log,
                    allTags = t,
                )
            }
        }
    } finally {
        // Close errors are ignored so they cannot replace the result or an exception already under
        // way.
        runCatching { iso.close() }
    }
    // The new read goes first, in front of the history loaded again here; an empty result saves
    // nothing.
    if (certs.isNotEmpty()) EmvStore.save(ctx, listOf(EmvRead(System.currentTimeMillis(), certs)) + EmvStore.load(ctx))
    certs
}
