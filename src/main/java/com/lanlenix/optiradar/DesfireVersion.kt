package com.lanlenix.optiradar

// Decodificacion del GetVersion de un MIFARE DESFire (EV1/EV2/EV3).
//
// Identifica la variante a partir de la respuesta de version (28 B).
// Entrada pura -> salida pura.
object DesfireVersion {

    data class Info(
        val vendor: String,      // "NXP" o "0xNN"
        val chip: String,        // familia y variante
        val cipher: String,      // cifrado soportado
        val storage: String,     // memoria
        val uid: String,         // 7 bytes
        val production: String   // semana de fabricacion
    )

    // Variante a partir del major version del software.
    fun chip(swMajor: Int): String = when (swMajor and 0xFF) {
        0x00 -> "MIFARE DESFire (D40)"
        0x01 -> "MIFARE DESFire EV1"
        0x12 -> "MIFARE DESFire EV2"
        0x33 -> "MIFARE DESFire EV3"
        else -> "MIFARE DESFire (familia)"
    }

    fun cipher(swMajor: Int): String = when (swMajor and 0xFF) {
        0x00 -> "DES / 3DES"
        0x01 -> "3DES y AES-128"
        else -> "AES-128"      // EV2, EV3 y resto
    }

    private fun storageHuman(n: Int): String {
        // The division is exact because storage only passes powers of two.
        return if (n >= 1024) "${n / 1024} KB" else "$n B"
    }

    // Codigo de memoria del GetVersion -> tamano; con el bit 0 activo el
    // tamano real esta entre el valor base y el doble.
    fun storage(b: Int): String {
        // Bits 7..1 are the exponent and bit 0 is the range flag. For example, 0x18 gives 1 shl 12
        // = 4096, shown as "4 KB". 0x19 gives "entre 4 KB y 8 KB".
        val base = 1 shl ((b and 0xFF) shr 1)
        return if ((b and 1) != 0) "entre ${storageHuman(base)} y ${storageHuman(base * 2)}"
               else storageHuman(base)
    }

    fun parse(v: ByteArray): Info? {
        // Responses shorter than 28 bytes give null, because the code reads up to index 27.
        if (v.size < 28) return null
        val venId = v[0].toInt() and 0xFF
        val vendor = if (venId == 0x04) "NXP" else String.format("0x%02X", venId)
        val swMajor = v[10].toInt() and 0xFF
        val swMinor = v[11].toInt() and 0xFF
        // Indices 14 to 20 inclusive are the seven UID bytes.
        val uid = (14..20).joinToString(":") { String.format("%02X", v[it]) }
        val prodWeek = v[26].toInt() and 0xFF
        val prodYear = v[27].toInt() and 0xFF
        return Info(
            vendor = vendor,
            chip = "${chip(swMajor)} v$swMajor.$swMinor",
            cipher = cipher(swMajor),
            storage = storage(v[5].toInt()),
            uid = uid,
            production = String.format("semana %02X / 20%02X", prodWeek, prodYear)
        )
    }
}
