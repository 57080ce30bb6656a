package com.lanlenix.optiradar

import android.nfc.NdefMessage

/** Decodificación pura de lo que muestra el lector: hex, tecnologías, records NDEF y tipo por SAK/ATQA. */
object NfcParse {

    /** Bytes → "04:A1:FF" (mayúsculas, separados por dos puntos). */
    fun hex(b: ByteArray): String = b.joinToString(":") { "%02X".format(it) }

    // Tecnología más específica primero.
    private val TECHS = listOf(
        "MifareClassic" to "MIFARE Classic",
        "MifareUltralight" to "MIFARE Ultralight / NTAG",
        "IsoDep" to "Tarjeta ISO-DEP (ISO 14443-4)",
        "NfcV" to "Etiqueta ISO 15693 (NFC-V)",
        "NfcF" to "FeliCa (NFC-F)",
        "NfcB" to "Etiqueta NFC-B (ISO 14443-B)",
        "NfcA" to "Etiqueta NFC-A (ISO 14443-A)",
    )

    /** Nombre del tipo de etiqueta a partir de su lista de tecnologías (nombres de clase completos). */
    fun techLabel(techs: List<String>): String {
        // Full class names are cut to their last part: "android.nfc.tech.NfcA" → "NfcA".
        val t = techs.map { it.substringAfterLast('.') }
        // The first entry of TECHS found wins, so MifareUltralight beats NfcA; no match gives the
        // generic label.
        val chip = TECHS.firstOrNull { it.first in t }?.second ?: "Etiqueta NFC"
        // Ndef only adds a prefix to the chip label.
        return if ("Ndef" in t) "Etiqueta NDEF · $chip" else chip
    }

    // Prefijos de URI del RTD URI del NFC Forum, por código (0x00 = sin prefijo).
    private val URI_PREFIX = listOf(
        "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
        "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
        "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:",
        "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:",
        "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:",
    )

    /** Un record NDEF → una línea legible; null para records vacíos. */
    fun record(tnf: Short, type: ByteArray, payload: ByteArray): String? {
        // The type is read as ASCII for every TNF.
        val t = String(type, Charsets.US_ASCII)
        return when (tnf.toInt()) {
            0 -> null  // TNF_EMPTY
            1 -> when (t) {  // TNF_WELL_KNOWN
                "U" -> if (payload.isEmpty()) null
                    else "🔗 ${URI_PREFIX.getOrElse(payload[0].toInt() and 0xFF) { "" }}${String(payload, 1, payload.size - 1, Charsets.UTF_8)}"
                "T" -> if (payload.isEmpty()) null else {
                    // Byte de estado: bit 7 = UTF-16, bits 5..0 = longitud del código de idioma.
                    val status = payload[0].toInt() and 0xFF
                    // Capped at the bytes left, so a bad status byte cannot read past the payload.
                    val langLen = minOf(status and 0x3F, payload.size - 1)
                    val lang = String(payload, 1, langLen, Charsets.US_ASCII)
                    // UTF_16 honours a leading byte-order mark, as in UTF-16 encoded text.
                    val text = String(payload, 1 + langLen, payload.size - 1 - langLen,
                        if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8)
                    // Language in parentheses only when present: status 2 + "esHola" → "📝 Hola
                    // (es)".
                    if (lang.isEmpty()) "📝 $text" else "📝 $text ($lang)"
                }
                "Sp" -> runCatching { NdefMessage(payload).records.mapNotNull { record(it.tnf, it.type, it.payload) } }
                    .getOrNull()?.let { "🪧 Smart Poster: ${it.joinToString(" · ")}" }
                else -> "❔ Registro NFC Forum \"$t\": ${hex(payload)}"
            }
            2 -> "📄 $t: " + (if (t.startsWith("text/")) String(payload, Charsets.UTF_8) else "${payload.size} bytes")  // TNF_MIME_MEDIA
            3 -> "🔗 $t"  // TNF_ABSOLUTE_URI
            // External-type payloads are shown as UTF-8 text.
            4 -> "🧩 $t: ${String(payload, Charsets.UTF_8)}"  // TNF_EXTERNAL_TYPE
            else -> "❔ Registro (TNF $tnf): ${hex(payload)}"
        }
    }

    /** Tipo de Ndef.getType() → texto. */
    fun ndefTypeLabel(type: String): String = when (type) {
        "org.nfcforum.ndef.type1" -> "NFC Forum Tipo 1"
        "org.nfcforum.ndef.type2" -> "NFC Forum Tipo 2"
        "org.nfcforum.ndef.type3" -> "NFC Forum Tipo 3"
        "org.nfcforum.ndef.type4" -> "NFC Forum Tipo 4"
        "com.nxp.ndef.mifareclassic" -> "MIFARE Classic"
        else -> type
    }

    /** Tipo de tarjeta NFC-A a partir de SAK y ATQA (ATQA tal como la da Android: byte bajo primero). */
    fun cardKind(sak: Short, atqa: ByteArray): String? {
        // ATQA bytes are swapped: 44 03 → 0x0344. Fewer than two bytes gives 0.
        val a = if (atqa.size >= 2) ((atqa[1].toInt() and 0xFF) shl 8) or (atqa[0].toInt() and 0xFF) else 0
        // An unlisted SAK returns null.
        return when (sak.toInt() and 0xFF) {
            0x00 -> "MIFARE Ultralight / NTAG"
            0x08 -> "MIFARE Classic 1K"
            0x09 -> "MIFARE Mini"
            0x10 -> "MIFARE Plus 2K"
            0x11 -> "MIFARE Plus 4K"
            0x18 -> "MIFARE Classic 4K"
            // SAK 0x20 is DESFire only with ATQA 0x0344.
            0x20 -> if (a == 0x0344) "MIFARE DESFire" else "Tarjeta inteligente ISO 14443-4"
            0x28 -> "Tarjeta inteligente con MIFARE Classic 1K"
            0x38 -> "Tarjeta inteligente con MIFARE Classic 4K"
            0x88 -> "MIFARE Classic 1K (Infineon)"
            else -> null
        }
    }
}
