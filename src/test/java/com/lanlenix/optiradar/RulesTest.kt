/*
 * Unit tests for the pure decoders: BER-TLV and DOL parsing, NDEF records, NFC-A kinds, DESFire
 * answers, PAN rules, version comparison and BIN text.
 */
package com.lanlenix.optiradar

import com.lanlenix.optiradar.Emv.all
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.hexBytes

/** Reglas puras: BER-TLV, records NDEF, tipos por SAK/ATQA, DESFire, PAN, versiones y BIN. */
class RulesTest {
    @Test fun berTlv() {
        // 6F { 84 .., A5 { 00 relleno, 9F38 (tag de 2 bytes), 50 con longitud 81 } }, luego un 5A truncado.
        val long = "41".repeat(130)
        // The lengths add up: 6F's 0x91 = 145 covers 84 (4 bytes) plus A5 with its 3-byte header
        // and 0x8A = 138 bytes of content. That content is the 00 pad, 9F38 (4 bytes) and 50 with
        // 81 82 (3 + 130). The trailing 5A claims 8 bytes but has 2, so it is dropped.
        val tree = Emv.parseTlv(hexBytes("6F8191" + "8402A000" + "A5818A" + "00" + "9F380102" + "508182$long" + "5A08AABB"))
        assertEquals(listOf("6F"), tree.map { it.tag })
        assertEquals(130, tree.all("50").single().value.size)
        val flat = sortedMapOf<String, String>()
        Emv.flatten(tree + Emv.parseTlv(hexBytes("8402FFFF")), flat)
        // Only primitives appear, in sorted order; the constructed 6F and A5 give no key.
        assertEquals(listOf("50", "84", "9F38"), flat.keys.toList())
        assertEquals("A000", flat["84"])   // el primero gana
        assertEquals(listOf("9F66" to 4, "9A" to 3), Emv.parseDol(hexBytes("9F66049A03")))
        // Lower-case tags are accepted.
        assertEquals("Fecha de caducidad", Emv.tagName("5f24"))
    }

    @Test fun ndefRecords() {
        assertEquals("🔗 https://example.com", NfcParse.record(1, "U".toByteArray(), byteArrayOf(4) + "example.com".toByteArray()))
        // Status 2 means UTF-8 with a two-character language code.
        assertEquals("📝 Hola (es)", NfcParse.record(1, "T".toByteArray(), byteArrayOf(2) + "esHola".toByteArray()))
        // Bit 7 selects UTF-16 and the language length is 0, so no suffix is added.
        assertEquals("📝 Hé", NfcParse.record(1, "T".toByteArray(), byteArrayOf(0x80.toByte()) + "Hé".toByteArray(Charsets.UTF_16)))
        assertEquals("📄 text/plain: hola", NfcParse.record(2, "text/plain".toByteArray(), "hola".toByteArray()))
        assertEquals("📄 image/png: 3 bytes", NfcParse.record(2, "image/png".toByteArray(), ByteArray(3)))
        assertNull(NfcParse.record(0, ByteArray(0), ByteArray(0)))
        assertEquals("❔ Registro (TNF 5): 01:02", NfcParse.record(5, ByteArray(0), byteArrayOf(1, 2)))
        assertEquals("NFC Forum Tipo 4", NfcParse.ndefTypeLabel("org.nfcforum.ndef.type4"))
    }

    @Test fun kindsFromSakAtqaAndTechs() {
        // ATQA arrives low byte first, so 44 03 means 0x0344, the value that gives this label with
        // SAK 0x20. The reversed 03 44 means 0x4403 and does not.
        assertEquals("MIFARE DESFire", NfcParse.cardKind(0x20, hexBytes("4403")))
        assertEquals("Tarjeta inteligente ISO 14443-4", NfcParse.cardKind(0x20, hexBytes("0344")))
        assertNull(NfcParse.cardKind(0x01, hexBytes("0400")))
        // MifareUltralight comes before NfcA in the priority list, so it wins.
        assertEquals("MIFARE Ultralight / NTAG", NfcParse.techLabel(listOf("android.nfc.tech.NfcA", "android.nfc.tech.MifareUltralight")))
        assertEquals("Etiqueta NFC", NfcParse.techLabel(emptyList()))
    }

    @Test fun desfireAnswers() {
        // Seven bytes make two AIDs and the last byte is ignored. 01 12 F2 read low byte first is
        // F21201.
        assertEquals(listOf("F21201", "000001"), DesfireApps.parseAids(hexBytes("0112F2010000FF")))
        // 00 14 00 read low byte first is 0x1400 = 5120; two bytes are too short.
        assertEquals(5120, DesfireApps.parseFreeMemory(hexBytes("001400")))
        assertNull(DesfireApps.parseFreeMemory(hexBytes("0014")))
        assertEquals("512 bytes", DesfireApps.freeMemoryHuman(512))
    }

    @Test fun panRules() {
        assertTrue(CardIntel.luhnValid("4152 3131 3111 1119"))
        assertFalse(CardIntel.luhnValid("4152313131111118"))
        // 2221 falls in the 2221..2720 rule, 65 in the later 65 rule and 6759 in the 56..69 rule.
        // 37 matches the 34/37 rule, and 9999 matches nothing.
        assertEquals(listOf("Mastercard", "Discover", "Maestro", "American Express", "desconocida"),
            listOf("2221000000000009", "6500000000000002", "6759000000000000", "371449635398431", "9999").map { CardIntel.scheme(it) })
        // PREPA is tested before the other words; a label with no product word gives null.
        assertEquals(listOf("Débito", "Crédito", "Prepago", null),
            listOf("VISA ELECTRON", "Mastercard Credit", "PREPAGO", "VISA").map { CardIntel.productType(it) })
        // This BIN is not in the local table.
        assertNull(CardIntel.issuer("4000000000000002"))
    }

    @Test fun versionsAndBinText() {
        // Components compare as numbers, so 10 beats 9.
        assertTrue(UpdateCheck.isNewer("1.10", "1.9.9"))
        // 1.2 and 1.2.0 count as equal, so neither is newer.
        assertFalse(UpdateCheck.isNewer("1.2", "1.2.0"))
        assertNull(UpdateCheck.parse("""{"version":"1.2.0","url":""}"""))
        assertEquals("🇲🇽", flagEmoji(" mx"))
        assertNull(flagEmoji("MEX"))
        // Null fields are left out of the text.
        assertEquals("Banco · Visa · 🇲🇽 Mexico · tel: 55", BinLookup.describe(BinInfo("Banco", "Visa", null, null, "Mexico", "55", null, "MX")))
        assertNull(BinLookup.parse("""{"type":"debit","country":{"name":"Mexico"}}"""))
    }
}
