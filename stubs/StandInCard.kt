// Stand-in de una tarjeta NFC (un dispositivo que aquí no existe): un android.nfc.Tag real cuyo
// servicio de tag responde a cada comando a partir de un archivo de tarjeta de texto (formato en README).
package stubs

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.File
import org.robolectric.annotation.Implements

fun hexBytes(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

/** TLV con longitud corta o 81/82. */
fun tlv(tag: String, value: ByteArray): ByteArray {
    val n = value.size
    val len = when { n < 0x80 -> byteArrayOf(n.toByte()); n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
        else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte()) }
    return hexBytes(tag) + len + value
}

private fun tags(words: List<String>) = words.associate { it.substringBefore('=') to hexBytes(it.substringAfter('=')) }

/** Una aplicación EMV del archivo: AID, etiqueta, tags del FCI, AIP, registros, GET DATA y registro de transacciones. */
class EmvApp(val aid: ByteArray, val label: String) {
    val fci = LinkedHashMap<String, ByteArray>()
    var aip = hexBytes("0000")
    val records = LinkedHashMap<Pair<Int, Int>, Map<String, ByteArray>>()
    val data = HashMap<String, ByteArray>()
    var logSfi = 0
    val log = ArrayList<ByteArray>()
}

class StandInCard(file: File) {
    var id = ByteArray(0)
    val techs = LinkedHashMap<String, Map<String, String>>()
    val ndef = ArrayList<NdefRecord>()
    var mem = ByteArray(0)
    var blockSize = 4
    var desfire: Map<String, String>? = null
    val apps = ArrayList<EmvApp>()
    private var selected: EmvApp? = null
    private val pending = ArrayDeque<ByteArray>()

    init {
        file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val w = line.split(Regex("\\s+"))
            val kv = w.drop(1).filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            when (w[0]) {
                "id" -> id = hexBytes(w[1])
                "tech" -> techs[w[1]] = w.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
                "ndef" -> ndef.add(when (w[1]) {
                    "uri" -> NdefRecord.createUri(w[2])
                    "text" -> NdefRecord.createTextRecord(w[2], w.drop(3).joinToString(" "))
                    else -> NdefRecord.createMime(w[2], w.drop(3).joinToString(" ").toByteArray())
                })
                "mem" -> mem += hexBytes(w[1])
                "blocksize" -> blockSize = w[1].toInt()
                "desfire" -> desfire = kv
                "app" -> apps.add(EmvApp(hexBytes(w[1]), w.drop(2).joinToString(" ")))
                "fci" -> apps.last().fci.putAll(tags(w.drop(1)))
                "gpo" -> apps.last().aip = hexBytes(w[1])
                "rec" -> apps.last().records[w[1].toInt() to w[2].toInt()] = tags(w.drop(3))
                "data" -> apps.last().data.putAll(tags(w.drop(1)))
                "log" -> apps.last().apply { logSfi = w[1].toInt(); log.add(hexBytes(w[2])) }
                else -> error("línea desconocida: $line")
            }
        }
    }

    /** Respuesta a un comando; null = la tarjeta no contesta (IOException en la app). */
    fun answer(c: ByteArray): ByteArray? = when {
        "NfcV" in techs -> nfcV(c)
        "MifareUltralight" in techs -> if (c.size == 2 && c[0] == 0x30.toByte()) readPages(c[1].toInt() and 0xFF) else null
        "IsoDep" in techs -> if (c.size == 1) desfire(c[0].toInt() and 0xFF) else apdu(c)
        else -> null
    }

    // READ: 4 páginas (16 bytes) desde la pedida; corta al final de la memoria, nada más allá.
    private fun readPages(page: Int) = if (page * 4 < mem.size) mem.copyOfRange(page * 4, minOf(mem.size, page * 4 + 16)) else null

    private fun nfcV(c: ByteArray): ByteArray? {
        if (c.size < 2) return null
        val blocks = mem.size / blockSize
        return when (c[1].toInt()) {
            0x2B -> byteArrayOf(0, 0x0F) + id.reversedArray() +   // flags, info: DSFID, AFI, memoria, IC ref
                byteArrayOf(hexBytes(techs["NfcV"]?.get("dsfid") ?: "00")[0], 0, (blocks - 1).toByte(), (blockSize - 1).toByte(), 0x01)
            0x20 -> (c.getOrNull(2)?.toInt()?.and(0xFF) ?: blocks).let { b ->
                if (b < blocks) byteArrayOf(0) + mem.copyOfRange(b * blockSize, (b + 1) * blockSize) else byteArrayOf(1, 0x10)
            }
            else -> byteArrayOf(1, 0x01)
        }
    }

    // DESFire nativo: primer byte = estado; 0xAF = hay más, se pide con 0xAF.
    private fun desfire(cmd: Int): ByteArray {
        val d = desfire ?: return hexBytes("6D00")
        fun frames(data: ByteArray, size: Int): ByteArray {
            pending.clear()
            data.toList().chunked(size).ifEmpty { listOf(emptyList()) }.forEach { pending.add(it.toByteArray()) }
            return desfire(0xAF)
        }
        return when (cmd) {
            0x60 -> frames(hexBytes(d.getValue("version")), 7)
            0x6A -> frames(d["apps"].orEmpty().split(',').filter { it.isNotEmpty() }
                .fold(ByteArray(0)) { acc, a -> acc + hexBytes(a).reversedArray() }, 57)
            0x6E -> byteArrayOf(0) + d.getValue("free").toInt().let { byteArrayOf(it.toByte(), (it shr 8).toByte(), (it shr 16).toByte()) }
            0xAF -> pending.removeFirstOrNull()?.let { byteArrayOf(if (pending.isEmpty()) 0 else 0xAF.toByte()) + it } ?: byteArrayOf(0x1C)
            else -> byteArrayOf(0x1C)
        }
    }

    private fun apdu(c: ByteArray): ByteArray {
        if (c.size < 4) return hexBytes("6700")
        val ok = hexBytes("9000")
        val p1 = c[2].toInt() and 0xFF
        val p2 = c[3].toInt() and 0xFF
        val body = if (c.size > 5) c.copyOfRange(5, 5 + (c[4].toInt() and 0xFF)) else ByteArray(0)
        return when ((c[0].toInt() and 0xFF) to (c[1].toInt() and 0xFF)) {
            0x00 to 0xA4 -> if (String(body) == "2PAY.SYS.DDF01") {
                selected = null
                val list = apps.mapIndexed { i, a -> tlv("61", tlv("4F", a.aid) + tlv("50", a.label.toByteArray()) + tlv("87", byteArrayOf((i + 1).toByte()))) }
                tlv("6F", tlv("84", body) + tlv("A5", tlv("BF0C", list.fold(ByteArray(0)) { x, y -> x + y }))) + ok
            } else apps.firstOrNull { it.aid.contentEquals(body) }?.let { a ->
                selected = a
                val fci = a.fci.entries.fold(tlv("50", a.label.toByteArray())) { x, (t, v) -> x + tlv(t, v) }
                val bf0c = if (a.log.isEmpty()) ByteArray(0) else tlv("BF0C", tlv("9F4D", byteArrayOf(a.logSfi.toByte(), a.log.size.toByte())))
                tlv("6F", tlv("84", a.aid) + tlv("A5", fci + bf0c)) + ok
            } ?: hexBytes("6A82")
            0x80 to 0xA8 -> selected?.let { a ->
                // Los datos (83 L …) deben tener la longitud que pide el PDOL.
                val pdolLen = a.fci["9F38"]?.let { pdolLength(it) } ?: 0
                if (body.size < 2 || body[1].toInt() != pdolLen) return hexBytes("6700")
                val afl = a.records.keys.groupBy { it.first }.entries.fold(ByteArray(0)) { x, (sfi, recs) ->
                    x + byteArrayOf((sfi shl 3).toByte(), recs.minOf { it.second }.toByte(), recs.maxOf { it.second }.toByte(), 0)
                }
                tlv("77", tlv("82", a.aip) + tlv("94", afl)) + ok
            } ?: hexBytes("6985")
            0x00 to 0xB2 -> selected?.let { a ->
                val sfi = p2 shr 3
                if (sfi == a.logSfi && a.log.isNotEmpty()) a.log.getOrNull(p1 - 1)?.plus(ok)
                else a.records[sfi to p1]?.let { r -> tlv("70", r.entries.fold(ByteArray(0)) { x, (t, v) -> x + tlv(t, v) }) + ok }
            } ?: hexBytes("6A83")
            0x80 to 0xCA -> selected?.data?.get("%02X%02X".format(p1, p2))?.let { tlv("%02X%02X".format(p1, p2), it) + ok } ?: hexBytes("6A88")
            else -> hexBytes("6D00")
        }
    }

    private fun pdolLength(dol: ByteArray): Int {
        var i = 0; var n = 0
        while (i < dol.size) {
            if (dol[i++].toInt() and 0x1F == 0x1F) while (dol[i++].toInt() and 0x80 != 0) { }
            n += dol[i++].toInt() and 0xFF
        }
        return n
    }

    /** El Tag que ve la app: tecnologías con sus extras y un servicio que responde con [answer]. */
    fun tag(): Tag {
        val ids = mapOf("NfcA" to TagTechnology.NFC_A, "NfcB" to TagTechnology.NFC_B, "IsoDep" to TagTechnology.ISO_DEP,
            "NfcF" to TagTechnology.NFC_F, "NfcV" to TagTechnology.NFC_V, "Ndef" to TagTechnology.NDEF,
            "MifareUltralight" to TagTechnology.MIFARE_ULTRALIGHT)
        val msg = if (ndef.isEmpty()) null else NdefMessage(ndef.toTypedArray())
        val extras = techs.map { (t, kv) -> Bundle().apply {
            fun b(k: String) = kv[k]?.let { hexBytes(it) }
            when (t) {
                "NfcA" -> { putShort("sak", (b("sak")?.get(0)?.toInt()?.and(0xFF) ?: 0).toShort()); putByteArray("atqa", b("atqa")) }
                "NfcB" -> { putByteArray("appdata", b("appdata")); putByteArray("protinfo", b("protinfo")) }
                "IsoDep" -> { putByteArray("histbytes", b("hist")); putByteArray("hiresp", b("hiresp")) }
                "NfcF" -> { putByteArray("pmm", b("pmm")); putByteArray("systemcode", b("sc")) }
                "NfcV" -> { putByte("respflags", b("flags")?.get(0) ?: 0); putByte("dsfid", b("dsfid")?.get(0) ?: 0) }
                "Ndef" -> { putParcelable("ndefmsg", msg); putInt("ndefmaxlength", kv["max"]?.toInt() ?: 0)
                    putInt("ndefcardstate", if (kv["writable"] == "1") 2 else 1); putInt("ndeftype", kv["type"]?.toInt() ?: 2) }
            }
        } }
        return Tag(id, techs.keys.map { ids.getValue(it) }.toIntArray(), extras.toTypedArray(), 1, 1L, object : INfcTag.Default() {
            // isTagUpToDate and isPresent answer true for any cookie or handle, so this Tag never
            // goes stale or out of range. The platform NFC service instead reports a tag as gone
            // once it leaves the field.
            override fun isTagUpToDate(cookie: Long) = true
            override fun isPresent(handle: Int) = true
            override fun isNdef(handle: Int) = msg != null
            // Returns the same parsed message on every read without touching the card, while a
            // platform read goes to the tag each time and can fail.
            override fun ndefRead(handle: Int) = msg
            // Gives 253 bytes for every technology. The platform service asks the NFC controller
            // for a limit per technology, so it can differ from this.
            override fun getMaxTransceiveLength(tech: Int) = 253
            // The raw flag and the handle are ignored, and every command goes straight to answer.
            // A null answer becomes RESULT_FAILURE, which the platform technology classes turn
            // into an IOException.
            override fun transceive(handle: Int, data: ByteArray, raw: Boolean) =
                answer(data).let { TransceiveResult(if (it == null) TransceiveResult.RESULT_FAILURE else TransceiveResult.RESULT_SUCCESS, it) }
        })
    }
}

/** Sustituyen a ShadowBasicTagTechnology/ShadowIsoDep de Robolectric para que corra el código real de las tecnologías. */
@Implements(className = "android.nfc.tech.BasicTagTechnology") class RealBasicTagTechnology
@Implements(android.nfc.tech.IsoDep::class) class RealIsoDep
