package com.lanlenix.optiradar

import java.io.File

/**
 * Escritura atómica con copia de la versión anterior (.bak): se escribe en .tmp y se renombra.
 * Al leer, si el archivo falta o no pasa la validación, se usa la copia.
 */
object SafeFile {
    /**
     * The main file is tried first, then .bak.
     */
    fun read(file: File, valid: (String) -> Boolean): String? =
        listOf(file, File(file.path + ".bak")).firstNotNullOfOrNull { f ->
            runCatching { f.readText() }.getOrNull()?.takeIf(valid)
        }

    @Synchronized
    fun write(file: File, text: String) {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        // The copy is made before the rename, so .bak holds the previous version.
        if (file.exists()) file.copyTo(File(file.path + ".bak"), overwrite = true)
        // renameTo reports failure by returning false; error() turns that into an exception.
        if (!tmp.renameTo(file)) error("No se pudo escribir ${file.name}")
    }
}
