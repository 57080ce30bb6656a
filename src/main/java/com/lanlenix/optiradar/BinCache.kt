package com.lanlenix.optiradar

import android.content.Context

/** Cache de BIN persistente en SharedPreferences, indexada por los primeros 8 dígitos. */
object BinCache {
    private const val SP = "opticard_bin_cache"

    /**
     * Both get and put key on only the first 8 characters, so BINs sharing that prefix share one
     * entry; a shorter input is used whole as its key.
     */
    fun get(ctx: Context, bin: String): String? =
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(bin.take(8), null)

    fun put(ctx: Context, bin: String, bankLine: String) {
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(bin.take(8), bankLine).apply()
    }
}
