package com.lanlenix.optiradar

/** Reglas locales sobre el número de tarjeta (PAN): red, BIN, banco conocido, Luhn. */
object CardIntel {

    /** Red de pago por rangos de IIN. */
    fun scheme(pan: String): String {
        // Separators are dropped first, so "4152 3131" and "4152-3131" yield the same prefixes.
        val p = pan.filter { it.isDigit() }
        // -1 only when no digit is left, so no range matches. A shorter PAN gives its whole
        // number; for "22", pre(4) is 22.
        fun pre(n: Int) = p.take(n).toIntOrNull() ?: -1
        return when {
            p.startsWith("4") -> "Visa"
            // The "4" branch runs first. 2221..2720 covers four-digit prefixes such as
            // "2221000000000009".
            pre(2) in 51..55 || pre(4) in 2221..2720 -> "Mastercard"
            pre(2) == 34 || pre(2) == 37 -> "American Express"
            pre(4) == 6011 || pre(3) in 644..649 || pre(2) == 65 -> "Discover"
            pre(4) in 3528..3589 -> "JCB"
            pre(2) == 36 || pre(3) in 300..305 || pre(2) == 38 || pre(2) == 39 -> "Diners Club"
            pre(2) == 62 -> "UnionPay"
            // This branch is last, so 62 and 65 have already gone to UnionPay and Discover; 6759
            // ends here.
            pre(2) == 50 || pre(2) in 56..69 -> "Maestro"
            else -> "desconocida"
        }
    }

    /** Tipo de producto según la etiqueta de la app EMV ("VISA DEBITO" → "Débito"); null si no lo dice. */
    fun productType(appLabel: String): String? {
        val l = appLabel.uppercase()
        return when {
            "PREPA" in l -> "Prepago"
            "DEBIT" in l || "DÉBIT" in l || "ELECTRON" in l || "MAESTRO" in l -> "Débito"
            "CREDIT" in l || "CRÉDIT" in l -> "Crédito"
            else -> null
        }
    }

    /** Los 6 primeros dígitos. */
    fun bin(pan: String): String = pan.filter { it.isDigit() }.take(6)

    // Pequeña tabla local de BINs conocidos; el resto se identifica con BinLookup.
    private val ISSUERS = mapOf(
        "415231" to "BANAMEX",
    )

    /**
     * Only an exact match on the 6-digit BIN counts; anything else is null.
     */
    fun issuer(pan: String): String? = ISSUERS[bin(pan)]

    /** Dígito de control de Luhn. */
    fun luhnValid(pan: String): Boolean {
        val d = pan.filter { it.isDigit() }
        // Fewer than 12 digits is false before any sum, so an empty or fragmentary PAN never
        // passes.
        if (d.length < 12) return false
        val sum = d.reversed().mapIndexed { i, c ->
            val n = c - '0'
            // Every second digit from the right is doubled and reduced: 7 → 14 → 5.
            if (i % 2 == 1) (n * 2).let { if (it > 9) it - 9 else it } else n
        }.sum()
        return sum % 10 == 0
    }
}
