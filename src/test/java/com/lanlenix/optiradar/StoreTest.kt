package com.lanlenix.optiradar

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInCard

/** Historial EMV cifrado (EmvStore, Crypt, SafeFile), su texto y la caché de BIN. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val emvFile get() = File(ctx.filesDir, "emv.json")
    private fun readEmv() = runBlocking { emvCards(ctx, StandInCard(File("stubs/cards/emv.txt")).tag()) }

    @Test fun emvHistoryAsText() {
        readEmv()
        val read = EmvStore.load(ctx).single()
        // The label must not appear in the raw file, yet the file must still decrypt, so it is
        // stored encrypted.
        assertTrue(emvFile.readText().let { "VISA" !in it && Crypt.dec(it) != null })
        val text = EmvStore.readToText(read, "03/11 14:30")
        listOf("Lectura EMV · 03/11 14:30", "🏦 VISA DEBITO", "Cert. clave pública emisor (90): RSA-1024 bits",
            "Vence (5F24): 12/27", "Contador transacciones (ATC, 9F36): 42", "Red (por BIN): Visa · Débito",
            "BIN/IIN: 415231", "Banco emisor: BANAMEX", "Número válido (Luhn): sí", "Número (PAN, 5A): 4152 3131 3111 1119",
            "  • 01/11/2025 · 09:12:00 · 50.00 · moneda 484 · ATC 41", "5F24 (Fecha de caducidad): 271231", "🏦 VISA ELECTRON",
        ).forEach { assertTrue(it, it in text) }
        assertTrue("Banco emisor: Otro banco" in EmvStore.certToText(read.certs[0], "Otro banco"))
    }

    @Test fun damagedFilesLoadAsPreviousCopyOrEmpty() {
        readEmv()
        // Saved twice so that the .bak copy holds the earlier one-read history when emv.json is
        // damaged.
        readEmv()
        emvFile.writeText("dañado")
        assertEquals(1, EmvStore.load(ctx).size)   // la copia anterior (.bak)
        File(emvFile.path + ".bak").writeText(Crypt.enc("no es JSON"))
        // When both the file and its backup are unusable, load returns an empty list instead of
        // failing.
        assertEquals(emptyList<EmvRead>(), EmvStore.load(ctx))
        // A ciphertext with an altered tail must make dec return null.
        assertNull(Crypt.dec(Crypt.enc("hola").dropLast(4) + "AAA="))
    }

    @Test fun binCacheKeysOnEightDigits() {
        // A 10-digit number is stored under its first 8 digits. A lookup with those 8 finds it,
        // and one with a different eighth digit does not.
        BinCache.put(ctx, "4152313199", "BANAMEX")
        assertEquals("BANAMEX", BinCache.get(ctx, "41523131"))
        assertNull(BinCache.get(ctx, "41523130"))
    }
}
