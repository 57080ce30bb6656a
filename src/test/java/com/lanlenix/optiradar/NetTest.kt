/*
 * Runs BinLookup and UpdateCheck against a local server process that is started once for the
 * class, with their base addresses pointed at it before any test.
 */
package com.lanlenix.optiradar

import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** BinLookup y UpdateCheck contra el servidor de prueba de stubs/, por sus direcciones configurables. */
class NetTest {
    companion object {
        // Arrancado como en el README, en un puerto libre.
        private val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java", "0", "stubs/server").start()
        /**
         * Blocks until the server prints its first line; the text after "en " is the base address.
         */
        private val base = server.inputStream.bufferedReader().readLine().substringAfter("en ")

        @BeforeClass @JvmStatic fun point() { BinLookup.handyBase = base; BinLookup.binlistBase = base; UpdateCheck.base = base }
        @AfterClass @JvmStatic fun stop() = server.destroy()
    }

    private fun fetch(bin: String) = runBlocking { BinLookup.fetch(bin) }

    @Test fun binLookup() {
        // Spaces inside the number are accepted.
        assertEquals("BANAMEX · Visa Classic · credit · 🇲🇽 Mexico", BinLookup.describe(fetch("4152 3131 3111")!!.first!!))
        // handyapi no lo conoce: responde binlist.
        assertEquals("Banco Ejemplo · Debit Mastercard · debit · 🇪🇸 Spain · www.banco.example · tel: +34 900 000 000",
            BinLookup.describe(fetch("51234500").first!!))
        assertEquals(null to "BIN no encontrado", fetch("999999"))
        assertEquals(null to "BIN demasiado corto", fetch("4152-3"))
        // Port 1 on loopback refuses connections, which gives a "sin conexión" message. The
        // address is restored afterwards for later tests.
        BinLookup.handyBase = "http://127.0.0.1:1"
        assertTrue(fetch("999999").second!!.startsWith("sin conexión"))
        BinLookup.handyBase = base
    }

    @Test fun updateCheck() = runBlocking {
        // A newer server version is returned; an equal one gives null.
        assertEquals("1.2.0", UpdateCheck.check("1.1.3")!!.version)
        assertNull(UpdateCheck.check("1.2.0"))
    }
}
