package com.lanlenix.optiradar

/**
 * ISO 15693 (NFC-V) helpers — pure, stateless, unit-testable.
 * Byte-level command building and response formatting only.
 */
object NfcVInfo {

    /** Request flags: 0x02 (high data rate). */
    private const val FLAGS = 0x02.toByte()

    /** NFC-V command codes (request byte after the flags). */
    private const val CMD_SINGLE_BLOCK_READ = 0x20.toByte()
    private const val CMD_SYSTEM_INFO = 0x2B.toByte()

    /** Get System Info (0x2B) request: flags only, no UID/parameters. */
    fun systemInfoCmd(): ByteArray = byteArrayOf(FLAGS, CMD_SYSTEM_INFO)

    /** Read Single Block (0x20): flags, cmd, 1-byte block number. */
    fun readSingleBlockCmd(block: Int): ByteArray =
        byteArrayOf(FLAGS, CMD_SINGLE_BLOCK_READ, (block and 0xFF).toByte())

    /**
     * A null field means its infoFlags bit was clear or the response ended first.
     */
    data class SystemInfo(
        val dsfid: Int?,       // data structure format id (null if flag not set)
        val afi: Int?,         // application family id
        val blockCount: Int?,  // number of blocks (memory size = count × blockSize)
        val blockSize: Int?,   // bytes per block
        val icRef: Int?,       // IC reference
        val uid: String?       // UID as reported in the response
    )

    /**
     * Parse a System Info response: `[flags][infoFlags][UID×8][dsfid?][afi?][memSize×2?][icRef?]`.
     * Each optional field is read only if its infoFlags bit is set; memory size is
     * blockCount = first byte + 1, blockSize = (second byte & 0x1F) + 1.
     * Returns null for a short response (< 2 bytes) or one with the error flag (bit0) set.
     */
    fun parseSystemInfo(resp: ByteArray): SystemInfo? {
        if (resp.size < 2) return null
        if ((resp[0].toInt() and 0x01) != 0) return null  // error flag set
        val info = resp[1].toInt() and 0xFF
        var i = 2
        var uid: String? = null
        // A response shorter than the 8-byte UID yields uid null, and the optional fields are then
        // read from offset 2.
        if (i + 8 <= resp.size) {
            // UID is transmitted LSB first; print it MSB first.
            uid = (7 downTo 0).joinToString(":") { "%02X".format(resp[i + it]) }
            i += 8
        }
        // Fields appear in infoFlags bit order (0x01, 0x02, 0x04, 0x08), so each one's offset
        // depends on the earlier flags; a truncated response yields null for the rest.
        val dsfid = if (info and 0x01 != 0 && i < resp.size) resp[i++].toInt() and 0xFF else null
        val afi = if (info and 0x02 != 0 && i < resp.size) resp[i++].toInt() and 0xFF else null
        var blockCount: Int? = null
        var blockSize: Int? = null
        // The two memory-size bytes are read together, so a response holding only one of them
        // leaves both blockCount and blockSize null.
        if (info and 0x04 != 0 && i + 1 < resp.size) {
            // Counts are sent minus one: a byte of 0x1B gives 28 blocks; a size byte of 0x03 gives
            // 4 bytes per block.
            blockCount = (resp[i].toInt() and 0xFF) + 1
            blockSize = (resp[i + 1].toInt() and 0x1F) + 1
            i += 2
        }
        val icRef = if (info and 0x08 != 0 && i < resp.size) resp[i++].toInt() and 0xFF else null
        return SystemInfo(dsfid, afi, blockCount, blockSize, icRef, uid)
    }

    /** Human-readable lines describing the parsed System Info (empty if no field is present). */
    fun formatSystemInfo(si: SystemInfo): List<String> = buildList {
        si.blockCount?.let { bc ->
            add("Bloques: $bc" + (si.blockSize?.let { " × $it B" } ?: ""))
        }
        si.dsfid?.let { add("DSFID: 0x%02X".format(it)) }
        si.afi?.let { add("AFI: 0x%02X".format(it)) }
        si.icRef?.let { add("Ref. de IC: 0x%02X".format(it)) }
    }

    /** One block's data as uppercase hex "AA BB …" (drops the leading flags byte). Null if error. */
    fun formatBlock(block: Int, resp: ByteArray): String? {
        // An error response or a bare flags byte yields null rather than an empty block.
        if (resp.isEmpty() || (resp[0].toInt() and 0x01) != 0 || resp.size <= 1) return null
        val data = resp.copyOfRange(1, resp.size)
        return "bloque %02d: %s".format(block, data.joinToString(" ") { "%02X".format(it) })
    }
}
