package com.lanlenix.optiradar

/**
 * Ejemplo de salida de [lines]:
 * IDm: 01:02:03:04:05:06:07:08
 * PMm: 18:87:70:11:02:11:18:43
 * System Code: 0003 (FeliCa estándar)
 */
object FelicaInfo {
    /**
     * Construye líneas legibles.
     * Incluye IDm, PMm y System Code cuando están disponibles.
     */
    fun lines(idm: ByteArray?, pmm: ByteArray?, systemCode: ByteArray?): List<String> {
        // Empty or null inputs add no line, so the result may be empty.
        val out = ArrayList<String>()
        idm?.takeIf { it.isNotEmpty() }?.let {
            out.add("IDm: " + it.joinToString(":") { b -> "%02X".format(b) })
        }
        pmm?.takeIf { it.isNotEmpty() }?.let {
            out.add("PMm: " + it.joinToString(":") { b -> "%02X".format(b) })
        }
        systemCode?.takeIf { it.isNotEmpty() }?.let {
            // The bytes are joined without separators so the string matches the uppercase keys in
            // systemCodeLabel, e.g. [0x88, 0xB4] -> "88B4".
            val hex = it.joinToString("") { b -> "%02X".format(b) }.uppercase()
            val hint = systemCodeLabel(hex)
            out.add("System Code: $hex$hint")
        }
        return out
    }

    /**
     * Each label carries its own leading space so unknown codes print just the hex.
     */
    private fun systemCodeLabel(hex: String): String = when (hex) {
        "0003" -> " (FeliCa estándar)"
        "88B4" -> " (FeliCa Lite/Lite-S)"
        "FE00" -> " (Common Area)"
        else -> ""
    }
}
