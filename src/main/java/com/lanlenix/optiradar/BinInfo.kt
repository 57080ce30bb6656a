package com.lanlenix.optiradar

/**
 * Datos de emisión de una tarjeta: banco, tipo (crédito/débito/prepago), esquema (Visa/Mastercard),
 * país de emisión, y teléfono o web del banco cuando se conocen.
 */
data class BinInfo(
    val bank: String?,
    val scheme: String?,   // visa / mastercard
    val type: String?,     // credit / debit / prepaid
    val brand: String?,    // marca del producto: "Visa Traditional", "Mastercard Black", "Infinite"…
    val country: String?,
    val bankPhone: String?,
    val bankUrl: String?,
    val countryA2: String? = null, // código de país (MX, US…) para mostrar la bandera
) {
    /**
     * Type, country, phone and URL alone do not count as data, so a response carrying only those
     * is treated as no result.
     */
    fun hasData() = !bank.isNullOrBlank() || !scheme.isNullOrBlank() || !brand.isNullOrBlank()
}
