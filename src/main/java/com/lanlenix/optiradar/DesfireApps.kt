package com.lanlenix.optiradar

/** Respuestas de GetApplicationIDs y GetFreeMemory de DESFire (sin el byte de estado). */
object DesfireApps {
    /** AIDs de 3 bytes, byte bajo primero → "F21201"; los bytes sobrantes se ignoran. */
    fun parseAids(b: ByteArray): List<String> =
        (0 until b.size / 3).map { i -> "%06X".format(le(b, i * 3)) }

    /** Memoria libre en bytes (3 bytes, byte bajo primero); null si la respuesta es corta. */
    fun parseFreeMemory(b: ByteArray): Int? = if (b.size < 3) null else le(b, 0)

    /**
     * Integer division rounds down: 5120 → "5 KB (5120 bytes)", 1500 → "1 KB (1500 bytes)".
     */
    fun freeMemoryHuman(n: Int): String = if (n < 1024) "$n bytes" else "${n / 1024} KB ($n bytes)"

    /**
     * 24-bit little-endian; needs three bytes from at. 00 14 00 → 0x001400 = 5120.
     */
    private fun le(b: ByteArray, at: Int) =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8) or ((b[at + 2].toInt() and 0xFF) shl 16)
}
