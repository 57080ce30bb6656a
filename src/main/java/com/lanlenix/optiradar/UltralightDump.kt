package com.lanlenix.optiradar

/**
 * Lógica pura del dump de páginas de una Ultralight — sin `android.*`.
 * Leemos 4 páginas por comando (READ devuelve 16 bytes).
 */
object UltralightDump {

    /**
     * Pages are read in steps of 4, so with MAX_PAGES 256 the starts run 0, 4, …, 252.
     */
    const val PAGES_PER_READ = 4
    const val BYTES_PER_PAGE = 4

    /** Cota de seguridad: número máximo de páginas a recorrer. */
    const val MAX_PAGES = 256

    /** Páginas iniciales a leer (de 4 en 4), de 0 en adelante. */
    fun pageStarts(maxPages: Int = MAX_PAGES): List<Int> =
        if (maxPages <= 0) emptyList() else (0 until maxPages step PAGES_PER_READ).toList()

    /**
     * Camina el mapa de tarjeta hasta que una lectura falle, venga vacía o
     * venga corta (= fin del mapa). [read] recibe la página inicial y devuelve
     * los bytes crudos o null si falló.
     */
    fun dump(maxPages: Int = MAX_PAGES, read: (startPage: Int) -> ByteArray?): List<Pair<Int, ByteArray>> {
        val out = mutableListOf<Pair<Int, ByteArray>>()
        for (start in pageStarts(maxPages)) {
            // Any exception from read counts as a failed read and ends the dump with whatever was
            // collected so far.
            val data = try { read(start) } catch (e: Throwable) { null }
            if (data == null || data.isEmpty()) break
            out.add(start to data)
            // A short read (fewer than 16 bytes) is kept and then ends the walk, so the last block
            // may hold fewer than 4 pages.
            if (data.size < PAGES_PER_READ * BYTES_PER_PAGE) break // lectura corta = fin
        }
        return out
    }

    /** Bloques/páginas → líneas hex para mostrar o copiar. */
    fun formatLines(blocks: List<Pair<Int, ByteArray>>): List<String> {
        val lines = mutableListOf<String>()
        for ((start, data) in blocks) {
            // Each 4-byte chunk is one page, so the page number is start plus chunk index; for
            // example start 8 with 16 bytes gives pages 8 to 11.
            data.toList().chunked(BYTES_PER_PAGE).forEachIndexed { i, page ->
                lines.add("pág ${"%03d".format(start + i)}: ${page.joinToString(" ") { "%02X".format(it) }}")
            }
        }
        return lines
    }

    /** Total de páginas volcadas. */
    fun totalPages(blocks: List<Pair<Int, ByteArray>>): Int =
        blocks.sumOf { it.second.size / BYTES_PER_PAGE }
}
