/*
 * Drives MainActivity end to end under Robolectric. Each test calls nfc() to set up the shadow NFC
 * adapter, launches the activity, hands it a card file through present() and checks the Compose
 * texts that appear. launch stores the adapter in a field, and read and the reader-mode test use
 * that field later, so launch must run before any present call. History checks also read NfcStore
 * and EmvStore directly. waitSaved polls the saved count for a while instead of reading it once.
 */
package com.lanlenix.optiradar

import android.nfc.NfcAdapter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.nfc
import stubs.present

/** La app como arranca: MainActivity con el NFC de Robolectric y tarjetas de stubs/cards. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * The empty rule starts no activity of its own. Each test launches one through
     * ActivityScenario, and the rule's node queries look at that activity's composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Nullable because nfc("none") can return null. read uses it with !!, so it only works in a
     * mode that has an adapter.
     */
    private var adapter: NfcAdapter? = null

    /**
     * nfc must run before the launch, as its own doc asks. Any mode other than "off" or "none"
     * behaves like "on".
     */
    private fun launch(mode: String = "on"): ActivityScenario<MainActivity> {
        adapter = nfc(mode)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Launches with NFC on, presents stubs/cards/<card>.txt and waits for idle. It then requires
     * each line to be a substring of at least one node, so a text shown twice still passes. It
     * returns the scenario so callers can close it.
     */
    private fun read(card: String, vararg lines: String) = launch().also {
        present(adapter!!, "stubs/cards/$card.txt")
        rule.waitForIdle()
        lines.forEach { assertTrue(it, rule.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty()) }
    }

    /**
     * Checks every 20 ms for up to 5 seconds until NfcStore holds n reads, then asserts once more
     * so that a timeout reports the real count.
     */
    private fun waitSaved(n: Int) {
        val end = System.currentTimeMillis() + 5000
        while (NfcStore.load(ctx).size != n && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(n, NfcStore.load(ctx).size)
    }

    @Test fun startShowsReaderAndBackFinishes() {
        val s = launch()
        rule.onNodeWithText("Lector NFC").assertExists()
        rule.onNodeWithText("📲 Acerca una etiqueta NFC", substring = true).assertExists()
        rule.onNodeWithText("←").performClick()
        // The on-screen arrow must finish the whole activity, not just leave a screen.
        s.onActivity { assertTrue(it.isFinishing) }
        // Closed before the second launch, so the system back key is tested on a fresh activity.
        s.close()
        val s2 = launch()
        Espresso.pressBackUnconditionally()
        s2.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun nfcOffAndMissingLines() {
        // use closes each scenario before nfc() is called for the next mode.
        launch("off").use { rule.onNodeWithText("El NFC está apagado", substring = true).assertExists() }
        launch("none").use { rule.onNodeWithText("Este móvil no tiene NFC.").assertExists() }
    }

    @Test fun readerModeFollowsLifecycle() {
        val s = launch()
        // launch leaves the activity RESUMED, so reader mode must already be on.
        assertTrue(shadowOf(adapter).isInReaderMode)
        // STARTED pauses the activity. UiLife.resumed must drop and reader mode must switch off,
        // then come back on at RESUMED.
        s.moveToState(Lifecycle.State.STARTED)
        rule.waitForIdle()
        assertFalse(UiLife.resumed.value)
        assertFalse(shadowOf(adapter).isInReaderMode)
        s.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertTrue(shadowOf(adapter).isInReaderMode)
    }

    @Test fun ndefTag() { read("ndef", "Etiqueta NDEF · MIFARE Ultralight / NTAG", "🔗 https://example.com/opticard",
        "📝 Hola desde la etiqueta (es)", "Tipo: NFC Forum Tipo 2", "de 496 bytes usados", "Se puede escribir") }

    @Test fun emvCard() {
        read("emv", "Tarjeta de pago (EMV) · datos públicos", "💳 VISA DEBITO · AID A0000000031010",
            "💳 Número: 4152 3131 3111 1119", "📅 Vence: 12/27", "👤 LOPEZ/MARIA", "🌍 País emisor: 484", "💳 VISA ELECTRON · AID A0000000032010")
        // The read is also saved to EmvStore. single() fails unless exactly one read is stored,
        // and its certs keep the order debit, then electron.
        val certs = EmvStore.load(ctx).single().certs
        assertEquals(listOf("VISA DEBITO", "VISA ELECTRON"), certs.map { it.appLabel })
        with(certs[0]) {
            // The three counters are compared as strings, not numbers.
            assertEquals(listOf("42", "32", "3"), listOf(atc, lastOnlineAtc, pinTryCounter))
            assertEquals("03/11/2025 · 14:30:15 · 123.45 · moneda 484 · ATC 42", transactionLog[0])
            assertEquals(1024, issuerPubKeyLen)
        }
    }

    @Test fun desfireCard() { read("desfire", "Tarjeta DESFire · datos del chip", "Tipo: MIFARE DESFire",
        "🔧 Chip: NXP MIFARE DESFire EV1 v1.0", "💾 Memoria del chip: 8 KB",
        "📂 3 aplicaciones · AIDs F21201, 000001, ABCDEF", "💽 Memoria libre: 5 KB (5120 bytes)") }

    @Test fun rawReadOfOtherIsoDepCard() { read("isodep", "Tarjeta ISO-DEP (ISO 14443-4)", "UID: 0A:1B:2C:3D",
        "Tecnologías: NfcB, IsoDep", "Datos de protocolo: 71:81:81", "Respuesta de activación (ATS): 00",
        "🔧 Tarjeta con app (no es DESFire ni EMV legible)") }

    @Test fun ultralightDump() { read("ultralight", "🧷 Memoria volcada: 16 páginas (64 bytes)", "pág 015: 2D 2E 2F 30",
        "ATQA: 44:00 · SAK: 00") }

    @Test fun nfcVTag() { read("nfcv", "🏷️ Bloques: 8 × 4 B", "bloque 07: 1D 1E 1F 20") }

    @Test fun felicaTag() { read("felica", "FeliCa (NFC-F)", "🎴 PMm: 01:20:22:04:27:67:4E:FF", "🎴 System Code: 0003 (FeliCa estándar)") }

    @Test fun historySurvivesRestartAndClears() {
        // The first activity is closed after the read, so the entry shown after relaunch must come
        // from storage.
        read("felica").close()
        waitSaved(1)
        // Launched directly rather than through launch(), keeping the adapter set up before.
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("FeliCa (NFC-F)").assertExists()
        rule.onNodeWithText("Vaciar").performClick()
        // Cancelling must leave the entry. Only the second Vaciar, confirmed with Sí, borrar,
        // removes it from the list and, through waitSaved(0), from disk.
        rule.onNodeWithText("Cancelar").performClick()
        rule.onNodeWithText("FeliCa (NFC-F)").assertExists()
        rule.onNodeWithText("Vaciar").performClick()
        rule.onNodeWithText("Se borrarán las 1 lecturas guardadas.").assertExists()
        rule.onNodeWithText("Sí, borrar").performClick()
        rule.onNodeWithText("FeliCa (NFC-F)").assertDoesNotExist()
        waitSaved(0)
    }
}
